/*
 * Splits a list into consecutive batches of batchSize and runs the operation on each batch on a
 * fixed pool of at most four threads. The batch results are concatenated in batch order, whatever
 * order the batches finish in. The pool is created per call and shut down in finally, so no
 * threads outlive the call.
 */
package kd.tmc.fca.common.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * 分批多线程执行：按批次拆分数据，各批并行处理，按批次顺序合并结果
 */
public class SplitThreadOperationExecutor<T, R> {

    private static final int THREADS = 4;

    public List<R> doBatchOperation(List<T> items, int batchSize, Function<List<T>, List<R>> operation) {
        List<R> results = new ArrayList<>(items.size());
        if (items.isEmpty()) {
            return results;
        }
        // The pool size is the batch count capped at THREADS. For example, 10 items with batchSize
        // 3 give (10 + 3 - 1) / 3 = 4 batches and 4 threads, while 2 items give a single thread.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(THREADS, (items.size() + batchSize - 1) / batchSize));
        try {
            List<CompletableFuture<List<R>>> batches = new ArrayList<>();
            for (int from = 0; from < items.size(); from += batchSize) {
                // Each batch is copied out of the subList view, so the operation works on its own
                // list.
                List<T> batch = new ArrayList<>(items.subList(from, Math.min(from + batchSize, items.size())));
                batches.add(CompletableFuture.supplyAsync(() -> operation.apply(batch), executor));
            }
            // join blocks on each batch in order; a batch that threw surfaces here as a
            // CompletionException after earlier batches were added.
            batches.forEach(batch -> results.addAll(batch.join()));
        } finally {
            executor.shutdown();
        }
        return results;
    }
}
