/*
 * Keeps each world's storage accounts and volumes, serializes them to one NBT SavedData file and
 * loads them back. Opening first checks retained backups, then loads the file or imports a legacy
 * directory, verifies what was written and moves the legacy files aside. Changes advance a
 * generation counter. Saves run either inline through a write, verify and move routine, or on one
 * background thread that installs a captured tag only while the generation is unchanged. Volume
 * mutations enter a transaction registry so that capture waits for them. Read-only mode stops
 * writes when data is unreadable, from a newer schema or left by a failed migration.
 */
package dev.cyvilin.digitalstorage.storage;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;
import dev.cyvilin.digitalstorage.security.DigitalStorageMountTracker;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** Authoritative logical state. */
public final class DigitalStorageData extends SavedData {
    public static final String ID = "digitalstorage";
    public static final int SCHEMA_VERSION = 1;
    /**
     * Strictly increasing millisecond source for backup file suffixes. If the previous value was
     * 1000 and the wall clock still reads 1000, the next suffix uses 1001, so two fallback saves
     * never share a timestamp within one process.
     */
    private static final AtomicLong BACKUP_CLOCK = new AtomicLong();

    /**
     * Both maps are insertion ordered, so serializing, reloading and serializing again yields
     * lists in the same order, which the tag equality checks during verification depend on.
     */
    final Map<UUID, PlayerStorageAccount> accounts = new LinkedHashMap<>();
    final Map<UUID, StorageVolume> volumes = new LinkedHashMap<>();
    /**
     * Ids and reasons for legacy volumes that could not be imported; lookup reports them as
     * UNREADABLE, and new volume ids avoid them.
     */
    final Map<UUID, String> legacyUnreadable = new LinkedHashMap<>();
    /**
     * Owners whose legacy account could not be read; createVolume refuses them so no partial
     * account is grown over the lost one.
     */
    final Map<UUID, String> legacyUnreadableAccounts = new LinkedHashMap<>();
    /**
     * The budget limit is clamped between 1 MiB and 64 MiB: a configured 200 MiB yields 67108864
     * bytes and a configured 0 yields 1048576.
     */
    final GlobalBudget globalBudget = new GlobalBudget(0L, () -> Math.max(1024 * 1024, Math.min(64 * 1024 * 1024, DigitalStorageConfig.get().maxTotalVariantNbtBytes)));
    final TransactionRegistry transactionRegistry = new TransactionRegistry();
    /**
     * Name of the directory that legacy files are moved into; it is persisted so a later open can
     * finish an interrupted move.
     */
    String legacyBackup = "";
    String backupStatus = "none";
    /**
     * Blocks mutation, dirty marking and most saving; the migration retry flag lets one save
     * through.
     */
    boolean readOnly;
    boolean futureSchema;
    boolean corrupt;
    /**
     * Size in bytes of the last file read or installed; volatile because the snapshot thread
     * updates it.
     */
    volatile long fileBytes;
    /**
     * When set, a volume id found nowhere cannot be confirmed deleted, and deleting volumes is
     * refused.
     */
    boolean accountsIncomplete;
    /**
     * changeGeneration counts accepted changes and rollbacks; snapshots are tagged with it.
     * lastSuccessfulGeneration starts at -1 to mean no snapshot installed yet, and shutdownFailure
     * keeps "none" until the shutdown snapshot fails.
     */
    private boolean migrationSaveRetry; private TempWriter writerForTest; private final AtomicLong changeGeneration = new AtomicLong(); private DetachedSnapshotWriter snapshotWriter; private volatile boolean shuttingDown; private boolean preserveFailedTemporary; private boolean retainFallbackBackup; private volatile long lastSuccessfulGeneration = -1L; private volatile long lastSuccessfulTime; private volatile String shutdownFailure="none";
    long generationForTest(){return changeGeneration.get();}
    long snapshotGeneration(){return changeGeneration.get();}
    String snapshotWorkerStatus(){return snapshotWriter==null?"unavailable":snapshotWriter.busy()?"writing":"idle";}
    /**
     * A shutdown failure takes precedence over the writer's own last failure; both empty give
     * "none".
     */
    String snapshotLastFailure(){return !shutdownFailure.equals("none")?shutdownFailure:snapshotWriter==null||snapshotWriter.failure.isEmpty()?"none":snapshotWriter.failure;}
    /**
     * Returns null when the capture gate could not be taken within the timeout.
     */
    CompoundTag captureSnapshotForTest(long timeout) throws InterruptedException{SnapshotCapture capture=captureSnapshot(timeout);return capture==null?null:capture.data();}
    private record SnapshotCapture(CompoundTag data, long generation){}
    /**
     * The tag and the generation are read while the registry's capture gate is held, so they
     * describe the same state; null means active transactions did not release the gate within the
     * timeout.
     */
    private SnapshotCapture captureSnapshot(long timeout) throws InterruptedException{try(TransactionRegistry.Capture gate=transactionRegistry.tryCapture(timeout,TimeUnit.MILLISECONDS)){if(gate==null)return null;return new SnapshotCapture(m_7176_(new CompoundTag()),changeGeneration.get());}}
    /**
     * Only one writer is ever created, and never in read-only mode. flushSnapshotAndWait shares a
     * single deadline across waiting for any prior write, capturing and waiting for the new write,
     * and throws IllegalStateException on any timeout or failure. It returns early when m_77764_
     * is false, and it treats a remaining m_77764_ after the write as failure, because changes
     * made after capture keep the data dirty.
     */
    void enableSnapshotWriter(Path path, SnapshotCoordinator coordinator, long lifecycle){if(!readOnly&&snapshotWriter==null)snapshotWriter=new DetachedSnapshotWriter(path,coordinator,lifecycle);} void enableSnapshotWriterForTest(Path path, SnapshotCoordinator coordinator, long lifecycle, FileOperations operations){if(!readOnly&&snapshotWriter==null)snapshotWriter=new DetachedSnapshotWriter(path,coordinator,lifecycle,operations);} void flushSnapshotAndWait(long timeout){DetachedSnapshotWriter writer=snapshotWriter;if(readOnly||writer==null)throw new IllegalStateException("Digital Storage snapshot writer unavailable");long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeout);try{if(!writer.await(remainingMillis(deadline))&&writer.busy())throw new IllegalStateException("Prior snapshot timed out");if(!m_77764_())return;SnapshotCapture capture=captureSnapshot(remainingMillis(deadline));if(capture==null||!writer.submit(capture.data(),capture.generation()))throw new IllegalStateException("Snapshot capture unavailable");if(!writer.await(remainingMillis(deadline))||m_77764_())throw new IllegalStateException("Current snapshot failed or timed out");}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IllegalStateException("Interrupted waiting for snapshot",e);}}
    /**
     * Clamps to zero once the deadline has passed, so later waits poll instead of receiving a
     * negative timeout.
     */
    private static long remainingMillis(long deadline){return Math.max(0L,TimeUnit.NANOSECONDS.toMillis(deadline-System.nanoTime()));}
    /**
     * Shutdown order matters: the registry is told first, the writer stops taking normal
     * submissions so only submitFinal can run, the gate is taken so no transaction is mid-change,
     * and any prior write must finish before the final capture. Success requires the installed
     * generation to equal the captured one. On failure the dirty flag is set through the
     * superclass, skipping the read-only check and the generation bump, and the reason is stored
     * for snapshotLastFailure. The writer is closed in every case.
     */
    void closeSnapshotWriter(){if(snapshotWriter!=null)snapshotWriter.close();} void shutdownSnapshot(long timeout){shuttingDown=true;transactionRegistry.beginShutdown();DetachedSnapshotWriter writer=snapshotWriter;if(writer==null||readOnly)throw new IllegalStateException("Snapshot writer unavailable");long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeout);writer.stopAccepting();try(TransactionRegistry.Capture gate=transactionRegistry.tryCapture(remainingMillis(deadline),TimeUnit.MILLISECONDS)){if(gate==null)throw new IllegalStateException("Active transactions did not finish before shutdown timeout");if(!writer.await(remainingMillis(deadline))&&writer.busy())throw new IllegalStateException("Prior snapshot installation timed out");var capture=new SnapshotCapture(m_7176_(new CompoundTag()),changeGeneration.get());if(!writer.submitFinal(capture.data(),capture.generation()))throw new IllegalStateException("Final snapshot submission rejected");if(!writer.await(remainingMillis(deadline))||m_77764_()||lastSuccessfulGeneration!=capture.generation())throw new IllegalStateException("Final snapshot failed or generation did not match");}catch(InterruptedException e){synchronized(this){super.m_77760_(true);}shutdownFailure="Interrupted during shutdown snapshot";Thread.currentThread().interrupt();throw new IllegalStateException("Interrupted during shutdown snapshot",e);}catch(RuntimeException e){synchronized(this){super.m_77760_(true);}shutdownFailure=e.toString();throw e;}finally{writer.close();}}
    /**
     * True immediately when no writer exists.
     */
    boolean awaitSnapshotWriterStop(long timeout) throws InterruptedException{return snapshotWriter==null||snapshotWriter.awaitTermination(timeout);}
    /**
     * Formats as the generation followed by the UTC instant of installation.
     */
    String lastSuccessfulSnapshot(){return lastSuccessfulGeneration<0?"unknown":lastSuccessfulGeneration+" at "+Instant.ofEpochMilli(lastSuccessfulTime);}
    long lastSuccessfulGenerationForTest(){return lastSuccessfulGeneration;}
    long lastSuccessfulTimeForTest(){return lastSuccessfulTime;}
    long lastSuccessfulGeneration(){return lastSuccessfulGeneration;}
    long lastSuccessfulTime(){return lastSuccessfulTime;}
    boolean snapshotWriterDaemonForTest(){return snapshotWriter!=null&&snapshotWriter.isDaemon();}
    /**
     * Runs snapshot installation on one daemon thread, with at most one write in flight. Normal
     * submissions are accepted until stopAccepting, after which only submitFinal is taken; close
     * ends the executor and fences any write that has not yet moved its file.
     */
    final class DetachedSnapshotWriter implements AutoCloseable{
        private final Path target; private final SnapshotCoordinator coordinator; private final long lifecycle; private final FileOperations operations;
        /**
         * The thread factory records the created thread so isDaemon can report on it; failure
         * holds the last write's error text, with empty meaning success.
         */
        private volatile Thread workerThread; private final ExecutorService worker=Executors.newSingleThreadExecutor(task->{Thread thread=new Thread(task,"digitalstorage-snapshot");thread.setDaemon(true);workerThread=thread;return thread;}); private volatile boolean closed; private boolean accepting=true; private volatile String failure=""; private Future<?> inFlight;
        DetachedSnapshotWriter(Path target, SnapshotCoordinator coordinator, long lifecycle){this(target,coordinator,lifecycle,DigitalStorageData.FILES);}
        DetachedSnapshotWriter(Path target, SnapshotCoordinator coordinator, long lifecycle, FileOperations operations){this.target=target;this.coordinator=coordinator;this.lifecycle=lifecycle;this.operations=Objects.requireNonNull(operations);}
        /**
         * Refuses while a previous write is unfinished, so callers must await or check busy first.
         */
        synchronized boolean submit(CompoundTag data, long generation){ if(!accepting||closed||inFlight!=null&&!inFlight.isDone())return false; inFlight=worker.submit(()->write(data,generation)); return true; }
        synchronized void stopAccepting(){accepting=false;}
        /**
         * Valid only after stopAccepting, which keeps the final write from racing a normal one.
         */
        synchronized boolean submitFinal(CompoundTag data, long generation){if(accepting||closed||inFlight!=null&&!inFlight.isDone())return false;inFlight=worker.submit(()->write(data,generation));return true;}
        synchronized boolean busy(){return inFlight!=null&&!inFlight.isDone();}
        // The final move is only performed while holding the coordinator lock and if no newer change happened since capture.
        private void write(CompoundTag data, long generation){boolean[] locked={false};FileOperations fenced=new FileOperations(){public void atomicMove(Path source,Path destination)throws IOException{try{if(!coordinator.tryLock(5,TimeUnit.SECONDS))throw new IOException("Snapshot installation lock timed out");locked[0]=true;}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("Snapshot installation interrupted",e);}if(closed||!DetachedSnapshotWriter.this.coordinator.isCurrent(lifecycle)||DigitalStorageData.this.changeGeneration.get()!=generation)throw new IOException("Stale snapshot was fenced before installation");operations.atomicMove(source,destination);}public void replace(Path source,Path destination)throws IOException{operations.replace(source,destination);}public void copy(Path source,Path destination)throws IOException{operations.copy(source,destination);}public void deleteBackup(Path backup)throws IOException{operations.deleteBackup(backup);}};
            // A fresh instance serializes the captured tag so the live maps are never read
            // off-thread; marking it dirty is needed because saveWithWriter skips clean data. It
            // keeps fallback backups, and keeps a failed temporary file once shutdown has begun.
            // If it is still dirty afterwards the save failed, and that becomes the recorded
            // failure. On success the live dirty flag is cleared only when no change happened
            // since capture and the writer is open, so later edits stay pending.
            try{DigitalStorageData frozen=new DigitalStorageData();frozen.preserveFailedTemporary=DigitalStorageData.this.shuttingDown;frozen.retainFallbackBackup=true;frozen.m_77762_();frozen.saveWithWriter(target.toFile(),(tag,path)->NbtIo.m_128944_(tag,path.toFile()),fenced,data);if(frozen.m_77764_())throw new IllegalStateException("Detached snapshot installation failed");synchronized(DigitalStorageData.this){DigitalStorageData.this.fileBytes=frozen.fileBytes;DigitalStorageData.this.lastSuccessfulGeneration=generation;DigitalStorageData.this.lastSuccessfulTime=System.currentTimeMillis();if(!closed&&DigitalStorageData.this.changeGeneration.get()==generation)DigitalStorageData.super.m_77760_(false);}if(shuttingDown)DigitalStorage.LOGGER.info("Digital Storage snapshot installation completed after shutdown began: generation={} time={}",generation,Instant.ofEpochMilli(lastSuccessfulTime));failure="";}
            catch(RuntimeException exception){failure=exception.toString();DigitalStorage.LOGGER.error("Detached snapshot worker failed; dirty={}, last successful snapshot={}",m_77764_(),lastSuccessfulSnapshot(),exception);}finally{if(locked[0])coordinator.unlock();}}
        /**
         * Returns true when nothing was ever submitted, false on timeout or a recorded failure. It
         * holds the writer's monitor while waiting, so submit and busy calls from other threads
         * block until it returns.
         */
        synchronized boolean await(long timeoutMillis)throws InterruptedException{if(inFlight==null)return true;try{inFlight.get(timeoutMillis,TimeUnit.MILLISECONDS);return failure.isEmpty();}catch(TimeoutException e){return false;}catch(ExecutionException e){failure=e.toString();return false;}}
        /**
         * shutdown lets the queued write run on, but closed makes its fenced move fail and stops
         * it from clearing the dirty flag.
         */
        @Override public synchronized void close(){closed=true;worker.shutdown();} boolean awaitTermination(long timeout)throws InterruptedException{return worker.awaitTermination(timeout,TimeUnit.MILLISECONDS);} boolean isDaemon(){return workerThread!=null&&workerThread.isDaemon();}
    }
    /**
     * Writes the root tag to the given temporary path; the inline save and the test hook plug in
     * different writers.
     */
    @FunctionalInterface interface TempWriter {void write(CompoundTag root, Path path) throws IOException;}

    /**
     * Runs inside a registered transaction so snapshot capture cannot interleave with the map
     * updates, and leaves it in every case.
     */
    Optional<StorageVolume> createVolume(UUID owner, String name, int accountLimit) {
        TransactionId token = new TransactionId(); transactionRegistry.enter(token);
        try {
            if (readOnly || globalBudget.failed() || legacyUnreadableAccounts.containsKey(owner)) return Optional.empty();
            PlayerStorageAccount account = accounts.get(owner);
            // A limit of zero or less means unlimited; with a limit of 3 and three existing
            // volumes the call returns empty.
            if (accountLimit > 0 && account != null && account.volumeIds().size() >= accountLimit) return Optional.empty();
            // Also skips ids still referenced by an account, so a new volume can never take the
            // place of one reported as MISSING.
            UUID id; do { id = UUID.randomUUID(); } while (volumes.containsKey(id) || legacyUnreadable.containsKey(id) || references(id));
            // Each new volume is wired the same way as loaded and imported ones: shared budget and
            // registry, rollback bumping the generation, and an active predicate that fails once
            // the volume is no longer the instance mapped to its id.
            StorageVolume volume = StorageVolume.create(id, owner, name, this::m_77762_);
            volume.record().storage().attachAccounting(globalBudget, transactionRegistry);
            volume.record().storage().setRollbackCallback(this::invalidateTransaction);
            volume.record().storage().setActivePredicate(() -> !readOnly && !globalBudget.failed() && volumes.get(volume.id()) == volume);
            volumes.put(id, volume);
            // The owner's account is created on first volume.
            accounts.computeIfAbsent(owner, PlayerStorageAccount::new).addVolume(id);
            m_77762_();
            return Optional.of(volume);
        } finally { transactionRegistry.leave(token); }
    }

    /**
     * Linear scan over every account's volume list.
     */
    boolean references(UUID id) { return accounts.values().stream().anyMatch(account -> account.volumeIds().contains(id)); }
    /**
     * Order of the checks decides the status: read-only hides everything, a live volume wins, a
     * legacy unreadable id beats an account reference, and absence is confirmed as deletion only
     * when the account data is complete.
     */
    DigitalStorageState.VolumeLookup lookup(UUID id) {
        if (readOnly) return new DigitalStorageState.VolumeLookup(DigitalStorageState.VolumeStatus.TEMPORARILY_UNAVAILABLE, null);
        StorageVolume volume = volumes.get(id);
        if (volume != null) return new DigitalStorageState.VolumeLookup(DigitalStorageState.VolumeStatus.PRESENT, volume);
        if (legacyUnreadable.containsKey(id)) return new DigitalStorageState.VolumeLookup(DigitalStorageState.VolumeStatus.UNREADABLE, null);
        if (references(id)) return new DigitalStorageState.VolumeLookup(DigitalStorageState.VolumeStatus.MISSING, null);
        if (accountsIncomplete) return new DigitalStorageState.VolumeLookup(DigitalStorageState.VolumeStatus.TEMPORARILY_UNAVAILABLE, null);
        return new DigitalStorageState.VolumeLookup(DigitalStorageState.VolumeStatus.CONFIRMED_DELETED, null);
    }

    boolean deleteEmptyVolume(UUID owner, UUID id) {
        // Refuses while the volume is mounted anywhere or while account data is incomplete, since
        // removal then could not be checked.
        if (readOnly || globalBudget.failed() || accountsIncomplete || !DigitalStorageMountTracker.mounts(id).isEmpty()) return false;
        StorageVolume volume = volumes.get(id); if (volume == null || !volume.ownerId().equals(owner)) return false;
        // beginDirectMutation throws when another mutation is active; that is reported as false
        // rather than waited on.
        VolumeLedger ledger = volume.record().storage(); TransactionId transaction; try { transaction = ledger.beginDirectMutation(); } catch (IllegalStateException concurrent) { return false; }
        // Emptiness is checked inside the direct mutation so no insert can land between the check
        // and the removal; an account left with no volumes is dropped too.
        try { if (ledger.variantCount() != 0) return false; volumes.remove(id); PlayerStorageAccount account = accounts.get(owner); if (account != null) { account.removeVolume(id); if (account.volumeIds().isEmpty()) accounts.remove(owner); } m_77762_(); return true; }
        finally { ledger.endDirectMutation(transaction); }
    }

    /**
     * Resolves the world root and a DimensionDataStorage from the server and delegates.
     */
    static DigitalStorageData open(MinecraftServer server) { Path root = server.m_129843_(LevelResource.f_78182_); return open(server.m_129783_().m_8895_(), root); }
    static DigitalStorageData open(DimensionDataStorage storage, Path worldRoot) {return open(storage,worldRoot,null);}
    /**
     * Returns an instance in every case; failures come back as read-only instances instead of
     * exceptions.
     */
    static DigitalStorageData open(DimensionDataStorage storage, Path worldRoot, TempWriter writerForTest) {
        // The SavedData file lives under data/digitalstorage.dat; the legacy directory is named
        // after ID at the world root.
        Path target=worldRoot.resolve("data").resolve("digitalstorage.dat"); Path legacy=worldRoot.resolve(ID);
        // When no backup can restore an unreadable file, or inspection itself fails, the files are
        // left untouched and a corrupt read-only instance is returned.
        try{if(!recoverBackupIfNeeded(target)){DigitalStorageData unreadable=readOnly();unreadable.corrupt=true;return unreadable;}}catch(IOException|RuntimeException e){DigitalStorage.LOGGER.error("Could not inspect or recover SavedData backups; preserving files and opening read-only",e);DigitalStorageData unreadable=readOnly();unreadable.corrupt=true;return unreadable;}
        // A missing file means fresh or legacy data; any other attribute error returns read-only
        // without marking corruption.
        long expected=0;boolean regularExists;try{expected=Files.readAttributes(target,BasicFileAttributes.class).size();regularExists=true;}catch(NoSuchFileException missing){regularExists=false;}catch(IOException|SecurityException attributeFailure){DigitalStorage.LOGGER.error("Could not inspect Digital Storage SavedData {}; retaining read-only state",target,attributeFailure);return readOnly();}
        // A null load is treated as corruption with the file size kept. A writable load resumes
        // the legacy move recorded in the file.
        if(regularExists){DigitalStorageData result=storage.m_164858_(DigitalStorageData::load,ID);if(result==null){DigitalStorage.LOGGER.error("Digital Storage SavedData {} is unreadable; retaining the original file and read-only state",target);DigitalStorageData unreadable=readOnly();unreadable.corrupt=true;unreadable.fileBytes=expected;return unreadable;}result.fileBytes=expected;if(!result.readOnly)result.backupStatus=finishLegacyBackup(worldRoot,legacy,result.legacyBackup);return result;}
        DigitalStorageData data = new DigitalStorageData(); data.writerForTest=writerForTest;
        try {
            // Without legacy data a clean empty instance is registered; nothing is written until a
            // change marks it dirty.
            if(Files.notExists(legacy)){storage.m_164855_(ID,data);return data;}
            // A legacy path that is a regular file raises here and ends in the read-only catch
            // below.
            if(!Files.readAttributes(legacy,BasicFileAttributes.class).isDirectory())throw new IOException("Legacy storage path is not a directory: "+legacy);
            LegacyStorageMigrator.importFiles(legacy,data); data.volumes.values().forEach(volume -> { volume.record().storage().attachAccounting(data.globalBudget, data.transactionRegistry); volume.record().storage().setRollbackCallback(data::invalidateTransaction); volume.record().storage().setActivePredicate(() -> !data.readOnly && !data.globalBudget.failed() && data.volumes.get(volume.id()) == volume); });
            // The suffix uses local time; if that name exists, -1, -2 and so on are appended until
            // a free name is found.
            String suffix = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now()); Path backup = worldRoot.resolve(ID + "-legacy-" + suffix); int ordinal = 1; while(Files.exists(backup)) backup = worldRoot.resolve(ID+"-legacy-"+suffix+"-"+(ordinal++)); data.legacyBackup = backup.getFileName().toString();
            // The marker is set before the first save, so the written file already records where
            // the legacy files will go; a still-dirty instance afterwards means the write failed.
            data.m_77762_(); storage.m_164855_(ID,data); storage.m_78151_();
            if(data.m_77764_())throw new IOException("Initial SavedData write failed");
            // The file is reread from disk and reloaded; its tag must equal a fresh serialization,
            // and the counts and marker must match, before any legacy file is moved.
            CompoundTag verifiedRoot=NbtIo.m_128937_(target.toFile()); CompoundTag verifiedData=verifiedRoot.m_128469_("data"); DigitalStorageData verified=load(verifiedData); if(!verifiedData.equals(data.m_7176_(new CompoundTag()))||verified.readOnly||!verified.legacyBackup.equals(data.legacyBackup)||verified.accounts.size()!=data.accounts.size()||verified.volumes.size()!=data.volumes.size())throw new IOException("Migrated SavedData verification failed");
            // Legacy files move only after verification; if the move did not complete, the data is
            // left dirty for another save.
            data.backupStatus=finishLegacyBackup(worldRoot,legacy,data.legacyBackup);if(!data.backupStatus.equals("completed"))data.m_77762_();
            return data;
        }catch(IOException|RuntimeException e){data.migrationSaveRetry=data.m_77764_();data.readOnly=true;DigitalStorage.LOGGER.error("Digital Storage migration could not finish; retained legacy data and stopped writes",e);return data;}
    }

    /**
     * Returns completed, pending, conflict or none. The marker must carry the expected prefix and
     * no separator or colon, so it resolves to a direct child of the world root.
     */
    private static String finishLegacyBackup(Path worldRoot,Path legacy,String marker){
        // If the legacy path's existence cannot be determined, the result is pending. Any of the
        // three known entries present in both places is a conflict, and both copies are kept. The
        // legacy directory is deleted only when nothing else remains in it.
        if(!marker.isEmpty()&&marker.startsWith(ID+"-legacy-")&&marker.indexOf('/')<0&&marker.indexOf('\\')<0&&marker.indexOf(':')<0){Path backup=worldRoot.resolve(marker);if(Files.notExists(legacy))return Files.isDirectory(backup)?"completed":"pending";if(!Files.exists(legacy))return "pending";try{if(!Files.isDirectory(legacy)||Files.exists(backup)&&!Files.isDirectory(backup))return "conflict";List<String> items=List.of("accounts","volumes","deleted-volumes");for(String item:items)if(Files.exists(legacy.resolve(item))&&Files.exists(backup.resolve(item))){DigitalStorage.LOGGER.error("Legacy Digital Storage backup conflict for {}; preserving both copies",item);return "conflict";}Files.createDirectories(backup);for(String item:items){Path source=legacy.resolve(item);if(Files.exists(source))Files.move(source,backup.resolve(item));}try(Stream<Path> children=Files.list(legacy)){List<Path> unknown=children.toList();if(unknown.isEmpty())Files.delete(legacy);else DigitalStorage.LOGGER.info("Legacy backup preserved non-legacy entries in {}: {}",legacy,unknown.stream().map(path->path.getFileName().toString()).toList());}DigitalStorage.LOGGER.info("Legacy Digital Storage backup completed: {}",marker);return "completed";}catch(IOException|SecurityException e){DigitalStorage.LOGGER.error("Legacy Digital Storage backup pending; preserving original directory",e);return "pending";}}
        // Without a valid marker nothing is moved: pending while the legacy path exists, otherwise
        // none.
        if(Files.exists(legacy))DigitalStorage.LOGGER.warn("Legacy Digital Storage backup pending: no valid planned backup name");return Files.exists(legacy)?"pending":"none";
    }
    static DigitalStorageData readOnly(){DigitalStorageData data=new DigitalStorageData();data.readOnly=true;return data;}

    /**
     * Throws IllegalArgumentException on a missing schema, missing or wrongly typed lists,
     * duplicate accounts or volumes, or malformed unreadable records. A newer schema returns an
     * empty read-only instance flagged futureSchema without parsing.
     */
    public static DigitalStorageData load(CompoundTag tag) {
        if(!tag.m_128425_("SchemaVersion",3))throw new IllegalArgumentException("SavedData schema is missing");
        // The two legacy unreadable lists are optional and read as empty when absent; Accounts and
        // Volumes are mandatory.
        int schema=tag.m_128451_("SchemaVersion"); DigitalStorageData data=new DigitalStorageData(); if(schema>SCHEMA_VERSION){data.futureSchema=true;data.readOnly=true;DigitalStorage.LOGGER.error("Digital Storage SavedData schema {} is newer than supported {}; upgrade the mod",schema,SCHEMA_VERSION);return data;} ListTag accountList=checkedList(tag,"Accounts"),volumeList=checkedList(tag,"Volumes"),unreadableList=tag.m_128441_("LegacyUnreadable")?checkedList(tag,"LegacyUnreadable"):new ListTag(),unreadableAccounts=tag.m_128441_("LegacyUnreadableAccounts")?checkedList(tag,"LegacyUnreadableAccounts"):new ListTag();
        for(int i=0;i<accountList.size();i++) {PlayerStorageAccount account=PlayerStorageAccount.fromNbt(accountList.m_128728_(i));if(data.accounts.putIfAbsent(account.ownerId(),account)!=null)throw new IllegalArgumentException("Duplicate account");}
        // Volumes get the same wiring as in createVolume, bound to this new instance.
        for(int i=0;i<volumeList.size();i++) {StorageVolume volume=StorageVolume.fromNbt(volumeList.m_128728_(i),data::m_77762_);if(data.volumes.putIfAbsent(volume.id(),volume)!=null)throw new IllegalArgumentException("Duplicate volume");volume.record().storage().attachAccounting(data.globalBudget,data.transactionRegistry);volume.record().storage().setRollbackCallback(data::invalidateTransaction);volume.record().storage().setActivePredicate(() -> !data.readOnly && !data.globalBudget.failed() && data.volumes.get(volume.id()) == volume);}
        for(int i=0;i<unreadableList.size();i++){CompoundTag item=unreadableList.m_128728_(i);if(!item.m_128403_("Id")||!item.m_128425_("Reason",8))throw new IllegalArgumentException("Invalid legacy unreadable record");data.legacyUnreadable.put(item.m_128342_("Id"),item.m_128461_("Reason"));}
        for(int i=0;i<unreadableAccounts.size();i++){CompoundTag item=unreadableAccounts.m_128728_(i);if(!item.m_128403_("Id")||!item.m_128425_("Reason",8))throw new IllegalArgumentException("Invalid legacy unreadable account record");data.legacyUnreadableAccounts.put(item.m_128342_("Id"),item.m_128461_("Reason"));}
        // Data from an older schema is marked dirty so the next save rewrites it in the current
        // layout.
        data.legacyBackup=tag.m_128461_("LegacyBackup"); data.accountsIncomplete=tag.m_128471_("AccountsIncomplete"); if(schema<SCHEMA_VERSION)data.m_77762_(); return data;
    }

    /**
     * Rejects a missing key, a non-list value, or a non-empty list whose element type code is not
     * 10.
     */
    private static ListTag checkedList(CompoundTag tag,String key){if(!tag.m_128441_(key))throw new IllegalArgumentException("Missing SavedData list "+key);if(!(tag.m_128423_(key) instanceof ListTag list)||!list.isEmpty()&&list.m_7264_()!=10)throw new IllegalArgumentException("Invalid SavedData list "+key);return list;}

    /**
     * Legacy unreadable lists are always written, even when empty, so the layout is the same
     * whether or not a migration left any.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION); tag.m_128359_("LegacyBackup", legacyBackup); tag.m_128379_("AccountsIncomplete", accountsIncomplete); ListTag accountList=new ListTag(); accounts.values().forEach(account -> accountList.add(account.snapshot().writeNbt())); tag.m_128365_("Accounts", accountList); ListTag volumeList=new ListTag(); volumes.values().forEach(volume -> volumeList.add(volume.snapshot().writeNbt())); tag.m_128365_("Volumes", volumeList);
        ListTag unreadable=new ListTag(); legacyUnreadable.forEach((id,reason)->{CompoundTag item=new CompoundTag();item.m_128362_("Id",id);item.m_128359_("Reason",reason);unreadable.add(item);}); tag.m_128365_("LegacyUnreadable",unreadable); ListTag unreadableAccounts=new ListTag(); legacyUnreadableAccounts.forEach((id,reason)->{CompoundTag item=new CompoundTag();item.m_128362_("Id",id);item.m_128359_("Reason",reason);unreadableAccounts.add(item);}); tag.m_128365_("LegacyUnreadableAccounts",unreadableAccounts); return tag;
    }
    /**
     * Routed through m_77760_ so every change also gets the generation logic.
     */
    @Override public void m_77762_() { m_77760_(true); }
    /**
     * Ignored entirely in read-only mode. The generation rises only when the registry accepts the
     * current callback context, and it is synchronized so the snapshot thread's check-and-clear
     * cannot interleave with it.
     */
    @Override public synchronized void m_77760_(boolean dirty) { if(!readOnly){if(dirty&&transactionRegistry.markGeneration(TransactionId.callbackContext()))changeGeneration.incrementAndGet();super.m_77760_(dirty);} }
    /**
     * A rollback changes the generation without marking dirty, so a snapshot captured before it is
     * fenced and not installed.
     */
    private void invalidateTransaction(TransactionId transaction) { if(transactionRegistry.markGeneration(transaction))changeGeneration.incrementAndGet(); }
    /**
     * Synchronized to pair with m_77760_ for reads from the snapshot thread.
     */
    @Override public synchronized boolean m_77764_() { return super.m_77764_(); }
    /**
     * With a snapshot writer, nothing is written inline: a capture is tried with a 20 ms gate wait
     * only when the data is writable, dirty, not shutting down and the writer is idle, and a
     * timeout just leaves the data dirty. Without a writer, the save runs inline.
     */
    @Override public void m_77757_(File file) {if(snapshotWriter!=null){if(!readOnly&&!shuttingDown&&m_77764_()&&!snapshotWriter.busy())try{var capture=captureSnapshot(20);if(capture!=null)snapshotWriter.submit(capture.data(),capture.generation());else DigitalStorage.LOGGER.warn("Digital Storage snapshot capture timed out while transactions remained active; changes remain dirty");}catch(InterruptedException e){Thread.currentThread().interrupt();DigitalStorage.LOGGER.error("Interrupted capturing Digital Storage snapshot",e);}return;}saveWithWriter(file,writerForTest!=null?writerForTest:(tag,path)->NbtIo.m_128944_(tag,path.toFile()));}

    /**
     * File steps are behind this interface so the snapshot writer can fence the move and tests can
     * inject failures.
     */
    interface FileOperations {void atomicMove(Path source, Path target) throws IOException; void replace(Path source, Path target) throws IOException; void copy(Path source, Path target) throws IOException; default void deleteBackup(Path backup) throws IOException {Files.deleteIfExists(backup);}}
    /**
     * atomicMove may throw AtomicMoveNotSupportedException, which sends saveWithWriter down its
     * backup-and-replace path.
     */
    private static final FileOperations FILES=new FileOperations(){@Override public void atomicMove(Path source,Path target)throws IOException{Files.move(source,target,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}@Override public void replace(Path source,Path target)throws IOException{Files.move(source,target,StandardCopyOption.REPLACE_EXISTING);}@Override public void copy(Path source,Path target)throws IOException{Files.copy(source,target,StandardCopyOption.REPLACE_EXISTING);}};
    /**
     * Skipped when clean, or when read-only unless a failed migration left data to retry. The
     * temporary file is created in the target's directory, checked byte for byte and by a semantic
     * reload before it replaces anything. Without atomic moves, the existing target is first
     * copied to a verified timestamped backup, a verified staging copy replaces it, and any
     * failure restores the backup; if restoring fails or no backup exists, the temporary file is
     * kept. With retained backups, only the two newest are left. On success the dirty flag is
     * cleared through the superclass with no generation change; on failure the error is logged and
     * the data stays dirty.
     */
    void saveWithWriter(File file, TempWriter writer){saveWithWriter(file,writer,FILES);} void saveWithWriter(File file, TempWriter writer, FileOperations operations){saveWithWriter(file,writer,operations,null);} private void saveWithWriter(File file, TempWriter writer, FileOperations operations, CompoundTag captured){if((readOnly&&!migrationSaveRetry)||!m_77764_())return;Path target=file.toPath();Path temporary=null,backup=null;boolean keepTemporary=false;try{CompoundTag root=new CompoundTag();CompoundTag data=captured==null?m_7176_(new CompoundTag()):captured;root.m_128365_("data",data);NbtUtils.m_264171_(root);Files.createDirectories(target.toAbsolutePath().getParent());temporary=Files.createTempFile(target.toAbsolutePath().getParent(),ID+"-",".tmp");writer.write(root,temporary);if(!root.equals(NbtIo.m_128937_(temporary.toFile())))throw new IOException("SavedData verification failed");DigitalStorageData semantic=load(root.m_128469_("data"));if(semantic.readOnly||semantic.accounts.size()!=data.m_128437_("Accounts",10).size()||semantic.volumes.size()!=data.m_128437_("Volumes",10).size()||!semantic.legacyBackup.equals(data.m_128461_("LegacyBackup")))throw new IOException("SavedData semantic verification failed");long size=Files.size(temporary);try{operations.atomicMove(temporary,target);}catch(AtomicMoveNotSupportedException unsupported){DigitalStorage.LOGGER.warn("Atomic move unavailable for {}; using verified backup and non-atomic replacement",target);CompoundTag originalRoot=null;if(Files.exists(target)){originalRoot=verifiedBackup(target);long millis=BACKUP_CLOCK.updateAndGet(previous->Math.max(System.currentTimeMillis(),previous+1));String suffix=DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));backup=Files.createTempFile(target.toAbsolutePath().getParent(),ID+".dat.bak-"+suffix+"-","");try{operations.copy(target,backup);if(!originalRoot.equals(verifiedBackup(backup)))throw new IOException("SavedData backup verification failed");}catch(IOException|RuntimeException backupFailure){Files.deleteIfExists(backup);backup=null;throw backupFailure;}}Path replacement=Files.createTempFile(target.toAbsolutePath().getParent(),ID+"-replacement-",".tmp");try{Files.copy(temporary,replacement,StandardCopyOption.REPLACE_EXISTING);if(!root.equals(verifiedFile(replacement)))throw new IOException("Replacement staging verification failed");operations.replace(replacement,target);if(!root.equals(verifiedFile(target)))throw new IOException("Non-atomic replacement verification failed");}catch(IOException|RuntimeException replacementFailure){if(backup!=null)try{operations.copy(backup,target);if(!originalRoot.equals(verifiedFile(target)))throw new IOException("Restored backup verification failed");if(!retainFallbackBackup)Files.deleteIfExists(backup);backup=null;}catch(IOException|RuntimeException restoreFailure){keepTemporary=true;replacementFailure.addSuppressed(restoreFailure);DigitalStorage.LOGGER.error("SavedData restoration failed; retaining backup {} and temporary file {}",backup,temporary,restoreFailure);}else keepTemporary=true;throw replacementFailure;}finally{if(!keepTemporary)Files.deleteIfExists(replacement);}if(backup!=null)try{if(!retainFallbackBackup)Files.deleteIfExists(backup);}catch(IOException|SecurityException cleanup){DigitalStorage.LOGGER.warn("Could not remove SavedData backup {}",backup,cleanup);}backup=null;if(retainFallbackBackup){try{List<Path> obsolete=backupFiles(target);for(int index=2;index<obsolete.size();index++)operations.deleteBackup(obsolete.get(index));}catch(IOException|RuntimeException pruneFailure){DigitalStorage.LOGGER.warn("Could not prune SavedData backups after successful installation",pruneFailure);}}Files.deleteIfExists(temporary);}temporary=null;fileBytes=size;super.m_77760_(false);migrationSaveRetry=false;}catch(IOException|RuntimeException e){if(preserveFailedTemporary)keepTemporary=true;DigitalStorage.LOGGER.error("Could not safely save Digital Storage SavedData {}; changes remain dirty",target,e);}finally{if(temporary!=null&&!keepTemporary)try{Files.deleteIfExists(temporary);}catch(IOException|RuntimeException cleanup){DigitalStorage.LOGGER.warn("Could not remove incomplete Digital Storage temporary file {}",temporary,cleanup);}}}
    /**
     * Returns newest first, since the yyyyMMdd-HHmmss-SSS suffix sorts lexicographically in time
     * order; a missing directory gives an empty list.
     */
    private static List<Path> backupFiles(Path target) throws IOException{Path directory=target.toAbsolutePath().getParent();if(Files.notExists(directory))return List.of();try(Stream<Path> children=Files.list(directory)){return children.filter(path->path.getFileName().toString().startsWith(ID+".dat.bak-")).sorted(Comparator.reverseOrder()).toList();}}
    /**
     * A newer-schema file passes with only structural checks; current or older files must also
     * reload writable with matching account and volume counts.
     */
    private static CompoundTag verifiedFile(Path file)throws IOException{CompoundTag root=NbtIo.m_128937_(file.toFile());if(!root.m_128425_("data",10))throw new IOException("SavedData payload missing");CompoundTag data=root.m_128469_("data");if(!data.m_128425_("SchemaVersion",3))throw new IOException("SavedData schema missing");if(data.m_128451_("SchemaVersion")<=SCHEMA_VERSION){DigitalStorageData semantic=load(data);if(semantic.readOnly||semantic.accounts.size()!=data.m_128437_("Accounts",10).size()||semantic.volumes.size()!=data.m_128437_("Volumes",10).size())throw new IOException("SavedData account or volume validation failed");}return root;}
    /**
     * With no backups, the target is trusted without checking. Otherwise a verifiable target wins,
     * and failing that, backups are tried newest first, copied over the target and compared.
     * Returns false only when every backup fails.
     */
    private static boolean recoverBackupIfNeeded(Path target)throws IOException{List<Path> backups=backupFiles(target);if(backups.isEmpty())return true;if(Files.exists(target))try{verifiedFile(target);return true;}catch(IOException|RuntimeException targetFailure){DigitalStorage.LOGGER.warn("SavedData target is unreadable; trying retained backup",targetFailure);}for(Path backup:backups)try{CompoundTag expected=verifiedBackup(backup);Files.copy(backup,target,StandardCopyOption.REPLACE_EXISTING);if(!expected.equals(verifiedFile(target)))throw new IOException("Restored SavedData differs from backup");DigitalStorage.LOGGER.info("Restored Digital Storage SavedData from retained backup {}",backup);return true;}catch(IOException|RuntimeException backupFailure){DigitalStorage.LOGGER.warn("SavedData backup recovery failed; preserving backup {}",backup,backupFailure);}return false;}
    /**
     * A backup from a newer schema cannot be checked semantically, so it is refused as a restore
     * source.
     */
    private static CompoundTag verifiedBackup(Path backup)throws IOException{CompoundTag root=verifiedFile(backup);if(root.m_128469_("data").m_128451_("SchemaVersion")>SCHEMA_VERSION)throw new IOException("Cannot verify backup created by a newer SavedData schema");return root;}
}
