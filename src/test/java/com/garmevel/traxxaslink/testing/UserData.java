package com.garmevel.traxxaslink.testing;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/** What the app has saved in the user database (ManagedObjectContext.sharedContext). */
public final class UserData {
    private UserData() {
    }

    /** Waits for the commits asked for so far, then reads through a context freshly opened on the database. */
    public static <T> T reread(Supplier<T> read) throws Exception {
        ManagedObjectContext saved = ManagedObjectContext.sharedContext;
        Field executor = ManagedObjectContext.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(saved)).submit(() -> { }).get();
        ManagedObjectContext.sharedContext = new ManagedObjectContext();
        ManagedObjectContext.sharedContext.database = saved.database;
        ManagedObjectContext.sharedContext.initialize();
        try {
            return read.get();
        } finally {
            ManagedObjectContext.sharedContext = saved;
        }
    }
}
