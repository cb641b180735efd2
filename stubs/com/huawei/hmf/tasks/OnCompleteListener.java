/* Stand-in for Huawei HMS / AppGallery Connect, whose SDKs are not served: just the members that this
 * app calls. */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
