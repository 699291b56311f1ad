/*
 * Wraps the platform Notification.Builder in a builder of its own. The builder passes the content
 * intent, text, title, small icon and auto-cancel flag straight through and returns itself for
 * chaining. build returns the platform's notification.
 */
package com.galtenor.open.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notifications for this package; the platform's Notification.Builder does the work.
 */
public class NotificationCompatExt {

    public static class Builder {
        /**
         * Every setter writes into this one platform builder, so a value set twice keeps the last
         * one, and each build sees all values set so far.
         */
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
