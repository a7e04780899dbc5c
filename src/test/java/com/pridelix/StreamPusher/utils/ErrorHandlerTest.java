/*
 * Checks that ErrorHandler installs itself as the default uncaught-exception handler and forwards
 * each crash to the handler it replaced. It also checks that detach restores that handler only
 * when ErrorHandler is still the default. The process-wide default is saved first and restored in
 * finally, so the other tests keep their handler.
 */
package com.pridelix.StreamPusher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** ErrorHandler: installed as the default handler, it hands crashes on to the one it replaced. */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    @Test
    public void attachChainsToThePreviousHandlerAndDettachRestoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = (t, e) -> seen.add(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            ErrorHandler handler = ErrorHandler.getInstance();
            handler.attach(app);
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("crash");
            // The exception goes uncaught on this thread, so it reaches the default handler; join
            // waits until it has been handled.
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            // ErrorHandler passed the same exception on to the handler it replaced, once.
            assertEquals(List.of(crash), seen);

            // ErrorHandler is still the default here, so detach puts the previous handler back.
            handler.detach(app);
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());

            // A handler installed after attach is left in place; detach insists on the attached context.
            handler.attach(app);
            Thread.UncaughtExceptionHandler later = (t, e) -> { };
            Thread.setDefaultUncaughtExceptionHandler(later);
            // A null context is rejected with an AssertionFailedError, as the detach call expects
            // the context it was attached with.
            assertThrows(AssertionFailedError.class, () -> handler.detach(null));
            handler.detach(app);
            // Since the default was no longer ErrorHandler, detach left the later handler in
            // place.
            assertSame(later, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
