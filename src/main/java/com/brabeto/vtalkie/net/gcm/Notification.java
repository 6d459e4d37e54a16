/*
 * Collects the string keys shared along the push path. Type holds values of the push's type field,
 * Field names the keys read from push extras, and Action names the in-app broadcasts that
 * GcmIntentService sends and NotificationReceiver handles.
 */
package com.brabeto.vtalkie.net.gcm;

public class Notification {

    public static class Type {
        public static final String MESSAGE = "chat.message";
        public static final String VIDEO_UPLOAD = "chat.video.uploaded";
    }

    public static class Field {
        /**
         * TYPE selects a Type value; the other keys carry chat, sender, message and video data.
         */
        public static final String TYPE = "type";

        public static final String CHAT_ID = "chatId";
        public static final String CHAT_PRIVATE_STATUS = "isPrivate";
        public static final String USER_ID = "userId";
        public static final String USER_NAME = "userName";
        public static final String DISPLAY_NAME = "displayName";
        public static final String USER_AVATAR = "userAvatar";
        public static final String MESSAGE_ID = "messageId";
        public static final String MESSAGE_TYPE = "messageType";
        public static final String MESSAGE_TEXT = "messageText";
        public static final String VIDEO_ID = "videoId";
        public static final String VIDEO_FILE = "videoFile";
        public static final String VIDEO_THUMB = "videoThumb";
        /**
         * TIME is parsed as an int and matched against a local video's time when an upload is
         * reported.
         */
        public static final String TIME = "time";
    }

    public static class Action {
        public static final String MESSAGE = "com.brabeto.vtalkie.notification.MESSAGE";
        public static final String VIDEO_UPLOAD = "com.brabeto.vtalkie.notification.VIDEO_UPLOAD";
    }

}
