/*
 * Three plain JUnit tests, run without Robolectric. Each hands listener lambdas to o's a calls,
 * records what they receive in a list, and compares that list, the value of c and the exceptions
 * thrown with fixed expectations. The casts to b_2 and a_2 choose which a overload each lambda
 * goes to, since both calls take an executor and a single-method lambda.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.d.a_2;
import com.google.android.gms.d.b_2;
import com.google.android.gms.d.c;
import com.google.android.gms.d.o;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;

public class TaskTest {
    /**
     * Runs each task at once on the calling thread, so no waiting or thread handover is needed
     * before the asserts.
     */
    private static final Executor DIRECT = Runnable::run;

    @Test
    public void successRunsSuccessListenersBeforeAndAfterCompletion() {
        o<String> task = new o<>();
        List<Object> seen = new ArrayList<>();
        task.a(DIRECT, (b_2<String>) result -> seen.add("early " + result));
        task.a(DIRECT, (a_2) e -> seen.add(e));
        task.a("done");
        task.a(DIRECT, (b_2<String>) result -> seen.add("late " + result));

        // Only the two success entries are expected; the failure listener added before completion
        // must record nothing.
        assertEquals(List.of("early done", "late done"), seen);
        assertEquals("done", task.c());
        assertThrows(IllegalStateException.class, () -> task.a(new Exception()));
    }

    @Test
    public void failureRunsFailureListenersAndIsRethrownWrapped() {
        o<String> task = new o<>();
        List<Object> seen = new ArrayList<>();
        Exception failure = new Exception("boom");
        task.a(DIRECT, (a_2) e -> seen.add(e));
        task.a(DIRECT, (b_2<String>) result -> seen.add(result));
        task.a(failure);
        task.a(DIRECT, (a_2) e -> seen.add(e));

        // failure appears twice, once per failure listener, while the success listener adds
        // nothing.
        assertEquals(List.of(failure, failure), seen);
        c thrown = assertThrows(c.class, task::c);
        // assertSame requires the cause to be the very exception passed in, not an equal one.
        assertSame(failure, thrown.getCause());
        assertThrows(IllegalStateException.class, () -> task.a("late result"));
    }

    @Test
    public void resultBeforeCompletionThrows() {
        assertThrows(IllegalStateException.class, new o<String>()::c);
    }
}
