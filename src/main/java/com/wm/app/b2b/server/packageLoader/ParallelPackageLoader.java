package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Loads packages on several threads (watt.server.package.parallel.threads): a package starts as
 * soon as every package it requires has been loaded, so independent packages load side by side.
 * Packages in a requirement cycle are loaded one by one at the end.
 */
public class ParallelPackageLoader extends SerialPackageLoader {

    public ParallelPackageLoader() {
    }

    public void loadPackages(final Hashtable<String, Manifest> loadOrder, final boolean lightweightMode, final boolean isDynamicReload) {
        int threads;
        try {
            // The property value is trimmed before parsing. A value that does not parse falls back
            // to 2 threads rather than to the serial loader.
            threads = Integer.parseInt(System.getProperty(PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS,
                    PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS).trim());
        } catch (NumberFormatException e) {
            threads = 2;
        }
        // A count below two, including zero or a negative number, uses the serial loader.
        if (threads < 2) {
            super.loadPackages(loadOrder, lightweightMode, isDynamicReload);
            return;
        }

        final List<GraphNode> leafs = new LinkedList<GraphNode>();
        final Hashtable<String, GraphNode> graph = makeGraph(loadOrder, leafs);
        final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());
        final Set<String> done = Collections.synchronizedSet(new HashSet<String>());
        // Daemon threads keep a stuck load from holding the JVM open.
        final ExecutorService pool = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            private int n;

            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "PackageLoader-" + (++n));
                t.setDaemon(true);
                return t;
            }
        });

        final Object lock = new Object();
        // Counts the tasks that have been submitted but have not finished. A task submits its
        // ready dependents before its own decrement in finally, so the count cannot reach zero
        // while work is still being queued.
        final int[] pending = { 0 };

        class Task implements Runnable {
            final GraphNode node;

            Task(GraphNode node) {
                this.node = node;
            }

            public void run() {
                try {
                    String name = node.getName();
                    // shouldLoad consults failed, so a package whose requirement failed is marked
                    // failed and skipped.
                    if (shouldLoad(name, loadOrder, lightweightMode, failed) && !load(name))
                        failed.add(name);
                    // Marked done even when skipped or failed, so the pass for cycles below does
                    // not try it again.
                    done.add(name);
                    List<String> preds = node.getPredecessorList();
                    if (preds != null) {
                        List<GraphNode> ready = new ArrayList<GraphNode>();
                        // The counts are decremented under the lock. When two requirements finish
                        // together, exactly one of them sees the count reach zero and submits the
                        // package.
                        synchronized (lock) {
                            for (String p : preds) {
                                GraphNode pn = graph.get(p);
                                pn.decreaseCount();
                                if (pn.getCount() == 0)
                                    ready.add(pn);
                            }
                        }
                        for (GraphNode pn : ready)
                            submit(pn);
                    }
                } finally {
                    // In finally, so a task that throws still lets the wait below end.
                    synchronized (lock) {
                        pending[0]--;
                        lock.notifyAll();
                    }
                }
            }

            void submit(GraphNode n) {
                synchronized (lock) {
                    pending[0]++;
                }
                pool.execute(new Task(n));
            }
        }

        for (GraphNode leaf : leafs)
            new Task(leaf).submit(leaf);

        synchronized (lock) {
            while (pending[0] > 0) {
                try {
                    // A timed wait. On interrupt the waiting stops and the interrupt status is
                    // kept.
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        pool.shutdown();
        try {
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // what a requirement cycle kept back, one by one
        String[] order = getLoadOrder(loadOrder);
        // Packages in a requirement cycle never reach count 0, so no task ever ran for them. They
        // come last in getLoadOrder, sorted by name.
        for (String name : order) {
            if (done.contains(name))
                continue;
            if (shouldLoad(name, loadOrder, lightweightMode, failed) && !load(name))
                failed.add(name);
        }
    }
}
