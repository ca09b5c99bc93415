package utilities;

import android.content.Context;

/**
 * Callback contract: receives task output with the caller's tag and context.
 */
public interface AsyncResponseLib {
        // Called with the result of a finished background task.
        void processFinish(String output, String callerTAG, Context context);
    }
