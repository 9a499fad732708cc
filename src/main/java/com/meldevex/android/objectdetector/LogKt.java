/*
 * Provides info, error and warning logging entry points that take a tag and a message, plus a
 * Throwable for errors. ObjectDetector sends its trace messages through logInfo. Each call throws
 * if any argument is null.
 */
package com.meldevex.android.objectdetector;

// Only the argument checks are left; nothing is written to the log.
public final class LogKt
{
    public static final void logInfo(String tag, String msg)
    {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(tag, "tag");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(msg, "msg");
    }

    public static final void logError(String tag, String msg, Throwable tr)
    {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(tag, "tag");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(msg, "msg");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(tr, "tr");
    }

    public static final void logWarning(String tag, String msg)
    {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(tag, "tag");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(msg, "msg");
    }

}
