/*
 * Exposes the v2 bulk load stream and committer through the BulkLoadStream interface. The first
 * call that needs them opens a JDBC handler, a factory and a v2 stream. Writers from openWriter
 * report their committables through a callback into a synchronized list. commit groups that list
 * by partition into commit requests, then runs prepareCommit and commit through a committer
 * created on first use and waits for the result. It records the outcome in local state and an
 * error message instead of throwing. close shuts down the committer, the stream and the handler in
 * that order.
 */
package com.elveria.platform.bulkload.adapt.v1;

import com.elveria.platform.bulkload.adapt.Committable;
import com.elveria.platform.bulkload.adapt.JdbcBulkLoadHandler;
import com.elveria.platform.bulkload.v2.BulkLoadCommitter;
import com.elveria.platform.bulkload.v2.BulkLoadConf;
import com.elveria.platform.bulkload.v2.BulkLoadContext;
import com.elveria.platform.bulkload.v2.BulkLoadFactory;
import com.elveria.platform.bulkload.v2.BulkLoadFactoryImpl;
import com.elveria.platform.bulkload.v2.BulkLoadHandler;
import com.elveria.platform.bulkload.v2.BulkLoadStreamImpl;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.util.Util;

import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.scala.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class BulkLoadStreamV1Adapt implements BulkLoadStream {

    private final String schemaName;
    private final String tableName;
    private final BulkLoadConf conf;
    /**
     * Both volatile for the double-checked open. Once closed is set, open does nothing.
     */
    private volatile boolean initialized = false;
    private volatile boolean closed = false;

    /**
     * The proxies below are created in open or lazyCreateCommitter and set back to null by close.
     */
    private transient com.elveria.platform.bulkload.v2.BulkLoadStream<Row, Committable> streamProxy;
    private transient BulkLoadHandler<Committable> handlerProxy;
    
    private transient BulkLoadFactory<Row, Committable> factoryProxy;
    private transient volatile BulkLoadCommitter<Committable> committerProxy;

    /**
     * Each entry pairs a partition id with one writer's committables, so a partition can appear
     * more than once.
     */
    private transient volatile List<Tuple2<Integer, Collection<Committable>>> writerPartitionCommittable;
    /**
     * Set by prepareCommit; cancel does nothing while it is null or empty.
     */
    private String currentTransactionId;

    /**
     * Built by prepareCommitRequests and passed to prepareCommit, commit and abortCommit.
     */
    private transient volatile Collection<BulkLoadCommitter.CommitRequest<Committable>> transactionIdCommitRequests;

    // 体现BulkLoadStream状态
    private BulkLoadState bulkLoadState;
    // sql被执行后的返回信息
    private String errorSqlMsg;


    public BulkLoadStreamV1Adapt(String schemaName, String tableName, BulkLoadOptions bulkLoadOptions) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.conf = new BulkLoadConf(bulkLoadOptions);
        // State is tracked here only, changed by commit and cancel, and never read from the
        // server.
        this.bulkLoadState = BulkLoadState.CREATED;
        this.errorSqlMsg = "";
    }

    public void open() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // Checked under the lock, so an open racing with close leaves every proxy
                    // unset.
                    if (closed) {
                        return;
                    }
                    final String streamId = "default-stream-id";
                    BulkLoadContext context = new BulkLoadContext();
                    context.setSchemaName(schemaName);
                    context.setTableName(tableName);
                    context.setStreamId(streamId);
                    try {
                        handlerProxy = new JdbcBulkLoadHandler(conf.getJdbcUrl(), conf.getProperties());
                        handlerProxy.open(conf);
                        factoryProxy = new BulkLoadFactoryImpl<>(handlerProxy);
                        streamProxy = new BulkLoadStreamImpl<Row, Committable>(schemaName, tableName, factoryProxy);
                        // The handler is opened before the factory wraps it, and the stream is
                        // opened last through that factory.
                        streamProxy.open(streamId, conf);
                    } catch (Throwable t) {
                        // An opened handler holds a connection; close it so a retried open leaks none.
                        try {
                            if (handlerProxy != null) {
                                handlerProxy.close();
                            }
                        } catch (IOException e) {
                            // A failure while closing is attached to the original error rather
                            // than hiding it.
                            t.addSuppressed(e);
                        }
                        throw new RuntimeException(t);
                    }
                    // The list is created and initialized set only after every step succeeded, so
                    // a failed open is tried again on the next call.
                    writerPartitionCommittable = Collections.synchronizedList(new ArrayList<>());
                    this.bulkLoadState = BulkLoadState.CREATED;
                    initialized = true;
                }
            }
        }
    }
    
    /**
     * Once closed, this does not open anything, so the proxies stay as close left them.
     */
    private void lazyCheckAndOpen() {
        if (!closed) {
            open();
        }
    }

    /**
     * Needs factoryProxy, so open must already have run; the volatile double-check creates and
     * opens the committer once.
     */
    private void lazyCreateCommitter() {
        if (committerProxy == null) {
            synchronized (this) {
                if (committerProxy == null) {
                    BulkLoadContext context = new BulkLoadContext();
                    context.setSchemaName(schemaName);
                    context.setTableName(tableName);
                    context.setStreamId(getStreamId());
                    this.committerProxy = factoryProxy.createCommitter(context, conf);
                    committerProxy.open();
                }
            }
        }
    }

    @Override
    public String getStreamId() {
        lazyCheckAndOpen();
        return streamProxy.getStreamId();
    }

    @Override
    public BulkLoadOperation getOperation() {
        return conf.getBulkLoadOptions().getOperation();
    }

    /**
     * Returns the locally tracked state with no server call.
     */
    @Override
    public BulkLoadState getStreamState() throws IOException {
        return bulkLoadState;
    }

    @Override
    public String getSqlErrorMsg() {
        return errorSqlMsg;
    }

    @Override
    public <T extends Table> T getTable() {
        lazyCheckAndOpen();
        try {
            // Any failure, checked or not, is wrapped in a RuntimeException.
            return handlerProxy.getTargetTable(schemaName, tableName);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public Optional<String> getPartitionSpecs() {
        return conf.getPartitionSpecs();
    }

    @Override
    public List<String> getRecordKeys() {
        return conf.getRecordKeys();
    }

    @Override
    public BulkLoadWriter openWriter(int partitionId) throws IOException {
        lazyCheckAndOpen();
        // The callback is the writer's route for handing its partition result back into
        // writerPartitionCommittable.
        return new BulkLoadWriterV1Adapt(conf, streamProxy.createWriter(partitionId),
                partitionResult -> writerPartitionCommittable.add(partitionResult));
    }

    /**
     * Adds to the same list as the writer callback; the list exists only after open.
     */
    public void addPartitionCommittable(int partitionId, Collection<Committable> committables) {
        writerPartitionCommittable.add(new Tuple2<>(partitionId, committables));
    }

    @VisibleForTesting
    public List<Tuple2<Integer, Collection<Committable>>> getPartitionCommittable() {
        return writerPartitionCommittable;
    }

    @VisibleForTesting
    public void clearAllPartitionCommittable() {
        writerPartitionCommittable.clear();
    }

    private void prepareCommitRequests() {
        // With nothing collected, transactionIdCommitRequests keeps its earlier value, which is
        // null if no requests were ever built.
        if (writerPartitionCommittable == null || writerPartitionCommittable.isEmpty()) {
            return;
        }
        // Held while grouping and clearing, so no result a writer adds meanwhile is lost.
        synchronized (writerPartitionCommittable) {
            // LinkedHashMap keeps partitions in first-seen order. For example, entries (2,[a]),
            // (1,[b]), (2,[c]) give a request for partition 2 with [a, c], then one for partition
            // 1 with [b].
            Map<Integer, Collection<Committable>> commitMap = new LinkedHashMap<>();
            for (Tuple2<Integer, Collection<Committable>> tuple2 : writerPartitionCommittable) {
                Collection<Committable> list = commitMap
                        .computeIfAbsent(tuple2._1, x -> new ArrayList<>());
                list.addAll(tuple2._2);
            }
            Collection<BulkLoadCommitter.CommitRequest<Committable>> commitRequests = new ArrayList<>();
            for (Map.Entry<Integer, Collection<Committable>> entry : commitMap.entrySet()) {
                BulkLoadCommitter.CommitRequest<Committable> commitRequest = new BulkLoadCommitter.CommitRequest.Builder<Committable>()
                        .build(getStreamId(), entry.getKey(), entry.getValue());
                commitRequests.add(commitRequest);
            }
            this.transactionIdCommitRequests = commitRequests;
            writerPartitionCommittable.clear();
        }
    }
    
    @Override
    public void commit(BulkLoadCommitOptions options) throws IOException {
        lazyCheckAndOpen();
        lazyCreateCommitter();
        // The state moves SEALED, then COMMIT_SUBMITTED after prepareCommit, then COMMIT_SUCCESS
        // after the future completes.
        this.bulkLoadState = BulkLoadState.SEALED;
        prepareCommitRequests();
        try {
            this.currentTransactionId = committerProxy.prepareCommit(transactionIdCommitRequests);
            this.bulkLoadState = BulkLoadState.COMMIT_SUBMITTED;
            BulkLoadCommitter.CommitResult commitResult = committerProxy.commit(new ArrayList<String>(){{add(currentTransactionId);}}, transactionIdCommitRequests);
            // Blocks until the commit finishes; a failure inside the future surfaces here as an
            // exception and is caught below.
            commitResult.getFuture().get();
            this.bulkLoadState = BulkLoadState.COMMIT_SUCCESS;
        } catch (Throwable t) {
            this.errorSqlMsg = t.getMessage();
            this.bulkLoadState = BulkLoadState.COMMIT_FAILED;
        }
    }

    @Override
    public void cancel() throws IOException {
        // Acts only after a prepareCommit has returned a transaction id.
        if (this.currentTransactionId == null || this.currentTransactionId.isEmpty()) {
            return;
        }
        lazyCheckAndOpen();
        lazyCreateCommitter();
        this.bulkLoadState = BulkLoadState.CANCELLED;
        // Results that arrived after the commit are grouped again and replace the earlier requests
        // before the abort.
        prepareCommitRequests();
        committerProxy.abortCommit(new ArrayList<String>(){{add(currentTransactionId);}}, transactionIdCommitRequests);
    }

    @Override
    public void close() throws IOException {
        // closed is set even if open never ran, so nothing opens later. initialized is reset under
        // the lock so only one close tears the proxies down.
        synchronized (this) {
            this.closed = true;
            if (!initialized) {
                return;
            }
            this.initialized = false;
        }
        // The committer, the stream and the handler are closed in turn, and each field is nulled
        // in a finally block even if its close throws.
        Util.tryWithFinally(() -> {
            try {
                if (committerProxy != null) {
                    committerProxy.close();
                }
            } finally {
                committerProxy = null;
            }
        }, () -> Util.tryWithFinally(() -> {
            try {
                if (streamProxy != null) {
                    streamProxy.close();
                }
            } finally {
                streamProxy = null;
            }
        }, () -> {
            try {
                if (handlerProxy != null) {
                    handlerProxy.close();
                }
            } finally {
                handlerProxy = null;
            }
        }));
    }
}
