/*
 * Holds dialog configurations keyed by integer id and shows at most one alert dialog at a time,
 * built from one of them. Configurations come from Configuration.Builder, which turns a title,
 * body, buttons and cancel flag into a platform AlertDialog.Builder, and are registered with
 * addConfig. show(id) builds a dialog from the matching config, while show() redisplays the dialog
 * built last or, when none exists yet, builds one from the config with id 0. Given a Lifecycle,
 * the instance observes it and dismisses its dialog on pause.
 */
package com.ixnoro.libbluetooth.utils;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public class DialogAlpha implements LifecycleObserver {

    private AlertDialog alertDialog;
    /**
     * Keyed by caller-chosen ids; id 0 doubles as the default that show() falls back to.
     */
    private final SparseArray<Configuration> configs;

    /**
     * Create a new Dialog Alpha instance.
     * @param lifecycle May not be null if you want this object to automatically hide its dialogs when $activity pauses.
     */
    public DialogAlpha(@Nullable Lifecycle lifecycle) {

        if (lifecycle != null) {
            lifecycle.addObserver(this);
        }

        configs = new SparseArray<>(0);
    }

    /**
     * Displays the default dialog, if one has been set.
     */
    public void show() {

        // Once any dialog has been built, this branch wins: after show(5), show() redisplays
        // config 5's dialog rather than config 0's, and dismissDialog keeps the instance so a
        // later show() reuses it.
        if (alertDialog != null) {
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
        else {
            // Only reached before any dialog exists; with no config under id 0, nothing is shown.
            Configuration conf = configs.get(0, null);
            if (conf != null) {
                alertDialog = conf.buildAlertDialog();
                if (alertDialog != null) {
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Displays the dialog associated with the provided configId.
     */
    public void show(int configId) {

        // Builds a fresh dialog on every call and replaces the stored one, dismissing the previous
        // dialog first.
        Configuration conf = configs.get(configId, null);
        if (conf != null) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = conf.buildAlertDialog();
            if (alertDialog != null) {
                alertDialog.show();
            }
        }
    }

    public void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // Dismisses without clearing the field, so show() after resuming brings the same dialog
        // back.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void addConfig(int id, Configuration config) {
        // Replaces any config already stored under the same id; a dialog built earlier from the
        // old config stays in use until the next show(id).
        configs.put(id, config);
    }

    public void deleteConfig(int id) {
        // A dialog already built from this config is left as it is.
        configs.delete(id);
    }

    public Configuration getConfig(int id) {
        // Returns null when no config has that id.
        return configs.get(id);
    }

    public static class Configuration {

        private AlertDialog.Builder builder;

        /**
         * Private, so instances come only from Builder.build.
         */
        private Configuration() {}

        void setBuilder(AlertDialog.Builder builder) {
            this.builder = builder;
        }

        AlertDialog buildAlertDialog() {
            // Each call creates a new AlertDialog from the same stored builder, so a dialog's
            // content is fixed when Builder.build runs.
            return builder.create();
        }

        public static class Builder {
            private String title;
            private String body;
            private String posBtnText;
            private DialogInterface.OnClickListener positiveListener;
            private String negBtnText;
            private DialogInterface.OnClickListener negativeListener;
            /**
             * Defaults to false, so dialogs cannot be cancelled by the user unless
             * setCancellable(true) is called.
             */
            private boolean isCancellable;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setBody(String body) {
                this.body = body;
                return this;
            }

            public Builder setPositiveBtnAction(String btnText, DialogInterface.OnClickListener listener) {
                this.positiveListener = listener;
                this.posBtnText = btnText;
                return this;
            }

            public Builder setNegativeBtnAction(String btnText, DialogInterface.OnClickListener listener) {
                this.negativeListener = listener;
                this.negBtnText = btnText;
                return this;
            }

            public Builder setCancellable(boolean isCancellable) {
                this.isCancellable = isCancellable;
                return this;
            }

            /**
             * Needs a title or a body, and either alone is enough; the context is held by the
             * platform builder and used each time a dialog is created.
             */
            public Configuration build(Context context) throws Exception {
                if (this.title == null && this.body == null) {
                    throw new Exception("Title and message body both missing");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (this.title != null) {
                    builder.setTitle(this.title);
                }
                if (this.body != null) {
                    builder.setMessage(this.body);
                }
                builder.setCancelable(this.isCancellable);

                // A button is added only when its listener is set; text given with a null listener
                // is dropped.
                if (this.positiveListener != null) {
                    builder.setPositiveButton(this.posBtnText, this.positiveListener);
                }

                if (this.negativeListener != null) {
                    builder.setNegativeButton(this.negBtnText, this.negativeListener);
                }

                Configuration config = new Configuration();
                config.setBuilder(builder);
                return config;
            }
        }
    }
}
