// Stands in for the Android support library class android.support.v4.app.NotificationCompat
// (no registry here serves it): its Builder hands on to the framework's android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * This needs the framework constructor that takes a channel id, which exists from API 26
         * on, while the support library's builder also works on older levels.
         */
        public Builder(final Context context, final String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(final CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(final CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(final String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(final int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(final CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setOnlyAlertOnce(final boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(final boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(final boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        public Builder setProgress(final int max, final int progress, final boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
