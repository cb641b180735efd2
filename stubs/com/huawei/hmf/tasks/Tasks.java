/* Stand-in for Huawei HMS / AppGallery Connect, whose SDKs are not served: just the members that this
 * app calls. */
package com.huawei.hmf.tasks;

import java.util.concurrent.Callable;

public class Tasks {
    /** Runs the work at once, on the calling thread. */
    public static <T> Task<T> call(Callable<T> callable) {
        try {
            return new Task<>(callable.call(), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
