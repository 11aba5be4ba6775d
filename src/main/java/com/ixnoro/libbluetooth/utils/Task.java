/*
 * Callback with one optional argument; the location receiver always passes null.
 */
package com.ixnoro.libbluetooth.utils;

import android.support.annotation.Nullable;

@FunctionalInterface
public interface Task {
    void execTask(@Nullable Object data);
}
