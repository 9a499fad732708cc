package com.meldevex.android.objectdetector;

// Only the argument checks are left; nothing is written to the log.
public final class LogKt
{
    /**
     * Callers still build their message strings, so every logging call costs a concatenation even
     * though it produces no output.
     */
    public static final void logInfo(String tag, String msg)
    {
        a.e.b.f.b(tag, "tag");
        a.e.b.f.b(msg, "msg");
    }

    public static final void logError(String tag, String msg, Throwable tr)
    {
        a.e.b.f.b(tag, "tag");
        a.e.b.f.b(msg, "msg");
        a.e.b.f.b(tr, "tr");
    }

    public static final void logWarning(String tag, String msg)
    {
        a.e.b.f.b(tag, "tag");
        a.e.b.f.b(msg, "msg");
    }

}
