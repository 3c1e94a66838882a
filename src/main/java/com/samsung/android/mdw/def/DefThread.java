/*
 * Defines result codes for a thread step. Negative codes are failures, two of which say whether to
 * go to finalizing or interrupting; 1 means the step moved forward and 0 means unknown.
 */
package com.samsung.android.mdw.def;

public final class DefThread {
    public final static class Result {
        public enum Type {
            ThreadStepFailed(-200),
            ThreadStepFailedGotoFinalizing(-101),
            ThreadStepFailedGotoInterrupting(-100),
            ThreadStepResultUnknown(0),
            ThreadStepForwarded(1),

            ;

            private final int mInt;

            Type(int value) {this.mInt = value;}
            public int getInt() {return this.mInt;}
            /**
             * Any code other than -200, -101, -100 and 1 maps to ThreadStepResultUnknown rather
             * than to a failure type.
             */
            public static Type getType(int value) {
                Type ret = ThreadStepResultUnknown;

                if (-200 == value) {
                    ret = ThreadStepFailed;
                }
                else if (-101 == value) {
                    ret = ThreadStepFailedGotoFinalizing;
                }
                else if (-100 == value) {
                    ret = ThreadStepFailedGotoInterrupting;
                }
                else if (1 == value) {
                    ret = ThreadStepForwarded;
                }
                return ret;
            }
        }
    }
}
