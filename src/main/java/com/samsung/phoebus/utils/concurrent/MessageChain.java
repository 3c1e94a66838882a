/*
 * Runs tasks one at a time in submission order while still using pool threads: each task is
 * attached to the tail of a single CompletableFuture chain, and it becomes the new tail. The tail
 * is replaced under the instance lock. If the tail has failed or been cancelled, it is reset so
 * that later tasks still run. The shared defaultChain uses the common ForkJoinPool when its
 * parallelism is above 1, and the cached pool in ThreadFactory otherwise.
 */
package com.samsung.phoebus.utils.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.Supplier;

public interface MessageChain {
    MessageChain defaultChain = MessageChain.create();

    static MessageChain create(Executor executor) {
        return new MessageChainImpl(executor);
    }

    static MessageChain create() {
        return MessageChain.create(choosePool());
    }

    static Executor choosePool() {
        return ForkJoinPool.getCommonPoolParallelism() > 1 ? ForkJoinPool.commonPool() : ThreadFactory.CommonPool.pool;
    }

    Future<Void> thenRunInChain(Runnable runnable);

    <T> Future<T> thenRunInChain(Supplier<T> supplier);

    class MessageChainImpl implements MessageChain {
        private final Executor executor;
        /**
         * Tail of the chain; it starts out already completed, so the first task runs at once.
         */
        private CompletableFuture<Void> chain;

        private MessageChainImpl(Executor executor) {
            this.executor = executor;
            this.chain = CompletableFuture.completedFuture(null);
        }

        @Override
        public synchronized Future<Void> thenRunInChain(Runnable runnable) {
            // A dependent stage of a failed future completes exceptionally without running its
            // action, so the failed tail is dropped here; otherwise this runnable would never run.
            if (chain.isCancelled() || chain.isCompletedExceptionally()) {
                System.out.println("chain renew " + chain);
                chain = CompletableFuture.completedFuture(null);
            }
            return chain = chain.thenRunAsync(runnable, executor);
        }

        @Override
        public synchronized <T> Future<T> thenRunInChain(Supplier<T> supplier) {
            if (chain.isCancelled() || chain.isCompletedExceptionally()) {
                System.out.println("chain renew " + chain);
                // With a failed tail, the supplier starts at once, and the new tail follows it, so
                // the tail fails again if the supplier throws.
                CompletableFuture<T> future = CompletableFuture.supplyAsync(supplier, executor);
                chain = future.thenRun(() -> {
                });
                return future;
            }

            // Completed once the supplier has run, so the next task in the chain waits for it
            CompletableFuture<Void> future = new CompletableFuture<>();
            CompletableFuture<T> next = chain.thenApplyAsync(v -> {
                try {
                    return supplier.get();
                } finally {
                    future.complete(null);
                }
            }, executor);
            // The tail is set to future, which is only ever completed normally. A throwing
            // supplier, or an earlier stage failing so the lambda never runs, still lets the next
            // task proceed.
            next.whenComplete((r, t) -> future.complete(null));
            chain = future;
            return next;
        }

    }
}
