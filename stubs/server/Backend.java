/*
 * Stand-in for the app's API server: the data and the calls. Users, sessions, follows, places, chats and
 * their messages live in memory; uploaded avatars and videos are written to a folder and handed out as
 * URLs under /files/. The outside services are stand-ins that print one line to stdout:
 * "MAIL <email> <text>" (password recovery code), "SMS <phone> <text>" (verification code),
 * "CALL <phone> <text>" (the verification call, answered at once), "PUSH <user id> <json extras>"
 * (a push with the extras the app's push receiver reads) and "SUBSCRIBE <user id> <token>" (the push
 * token the user subscribed with).
 */
package server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Backend {

    /** Result codes; the app reads 0, 1004, 1802 and 2005 by number, the others only show their message. */
    static final int OK = 0;
    static final int BAD_REQUEST = 1000;
    static final int WRONG_CREDENTIALS = 1001;
    static final int INVALID_SESSION = 1004;
    static final int NOT_FOUND = 1100;
    static final int SIGNUP = 1802;
    static final int WRONG_CODE = 2001;
    static final int UNKNOWN_PROMPT = 2005;

    /** The app's date_pattern. */
    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    static final long SESSION_LIFETIME = 30L * 24 * 60 * 60 * 1000;
    static final int MIN_PASSWORD = 4;
    static final int DEFAULT_LIMIT = 20;

    /** friendStatus bits, as the app's UserUtils reads them. */
    static final int FRIEND = 1;
    static final int PENDING_FRIEND = 2;
    static final int CURRENT_USER = 4;

    private static class ApiError extends Exception {
        final int code;
        final Object data;

        ApiError(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }

        ApiError(int code, String message) {
            this(code, message, null);
        }
    }

    private static class Account {
        int id;
        String email;
        String password;
        String name;
        String surname;
        String username;
        String phone;
        String avatarUrl;
        String fbToken;
        Double lat;
        Double lon;
        final Set<Integer> follows = new LinkedHashSet<>();

        String displayName() {
            String display = ((name == null ? "" : name) + " " + (surname == null ? "" : surname)).trim();
            return display.isEmpty() ? username : display;
        }
    }

    private static class Session {
        final int userId;
        final long expires;

        Session(int userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    private static class Room {
        String id;
        String title;
        boolean isPrivate;
        long updated;
        final List<Integer> members = new ArrayList<>();
        final List<Post> posts = new ArrayList<>();
        /** Per member: the id of the newest message that member has read. */
        final Map<Integer, Long> readUpTo = new HashMap<>();
    }

    private static class Post {
        long id;
        int sender;
        String type;
        String text;
        String action;
        int timestamp;
        String sharingUrl;
        Clip video;
    }

    private static class Clip {
        int id;
        int length;
        int timestamp;
        String file;
        String path;
    }

    private final ObjectMapper mMapper = new ObjectMapper();
    private final Random mRandom = new Random();
    private final String mFilesUrl;
    private final Path mFilesDir;

    private final Map<Integer, Account> mUsers = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, Room> mRooms = new LinkedHashMap<>();
    private final Map<String, String> mPhoneCodes = new HashMap<>();
    private final Map<String, String> mPrompts = new HashMap<>();
    private final Map<String, String> mRecoveryCodes = new HashMap<>();
    /** Served files by their path under /files/. */
    private final Map<String, Path> mFiles = new HashMap<>();

    private int mNextUser = 1;
    private int mNextRoom = 1;
    private long mNextPost = 1;
    private int mNextClip = 1;
    private int mNextFile = 1;

    Backend(String filesUrl, Path filesDir) {
        mFilesUrl = filesUrl;
        mFilesDir = filesDir;
    }

    synchronized Path file(String name) {
        return mFiles.get(name);
    }

    /**
     * Runs one call; null when there is no such call.
     */
    synchronized Map<String, Object> call(String call, Map<String, String> p, Map<String, byte[]> uploads)
            throws IOException {
        try {
            Object data;
            switch (call) {
                case "auth/email": data = authEmail(p); break;
                case "auth/fb": data = authFb(p); break;
                case "signup/signup": data = signup(p); break;
                case "recovery/request": data = recoveryRequest(p); break;
                case "recovery/check": data = recoveryCheck(p); break;
                case "recovery/reset": data = recoveryReset(p); break;
                case "phone/send-code": data = phoneSendCode(p); break;
                case "phone/check-code": data = phoneCheckCode(p); break;
                case "phone/request-call-prompt": data = phoneRequestCallPrompt(p); break;
                case "phone/check-prompt-callback": data = phoneCheckPromptCallback(p); break;
                case "phone/set-phone": data = phoneSetPhone(p); break;
                case "account/update": data = accountUpdate(p); break;
                case "account/update-avatar": data = accountUpdateAvatar(p, uploads); break;
                case "friends/list": data = friendsList(p); break;
                case "friends/follow": data = follow(p, true); break;
                case "friends/unfollow": data = follow(p, false); break;
                case "users/search": data = usersSearch(p); break;
                case "users/closest": data = usersClosest(p); break;
                case "chats": data = chatsIndex(p); break;
                case "chats/create": data = chatsCreate(p); break;
                case "chats/get-chat": data = chatsGetChat(p); break;
                case "chats/messages": data = chatsMessages(p); break;
                case "chats/refresh": data = chatsRefresh(p); break;
                case "chats/send": data = chatsSend(p); break;
                case "chats/title": data = chatsTitle(p); break;
                case "chats/add-users": data = chatsAddUsers(p); break;
                case "chats/leave": data = chatsLeave(p); break;
                case "chats/share-video": data = chatsShareVideo(p); break;
                case "chats/send-video": data = chatsSendVideo(p, uploads); break;
                case "push/subscribe": data = pushSubscribe(p); break;
                default: return null;
            }
            return result(OK, "OK", data);
        } catch (ApiError e) {
            return result(e.code, e.getMessage(), e.data);
        }
    }

    private static Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultCode", code);
        result.put("message", message);
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    // ---- auth, signup, recovery

    private Object authEmail(Map<String, String> p) throws ApiError {
        Account user = byEmail(need(p, "email"));
        if (user == null || !need(p, "password").equals(user.password)) {
            throw new ApiError(WRONG_CREDENTIALS, "Wrong email or password");
        }
        return openSession(user);
    }

    /** The token finds its user, or makes one. */
    private Object authFb(Map<String, String> p) throws ApiError {
        String token = need(p, "token");
        Account user = null;
        for (Account a : mUsers.values()) {
            if (token.equals(a.fbToken)) {
                user = a;
            }
        }
        if (user == null) {
            user = newAccount(null, null, "Facebook", "User");
            user.fbToken = token;
        }
        return openSession(user);
    }

    private Object signup(Map<String, String> p) throws ApiError {
        String name = value(p, "name");
        String surname = value(p, "surname");
        String email = value(p, "email").toLowerCase();
        String password = value(p, "password");
        Map<String, String> errors = new LinkedHashMap<>();
        if (name.isEmpty()) {
            errors.put("name", "required");
        }
        if (surname.isEmpty()) {
            errors.put("surname", "required");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", "invalid");
        } else if (byEmail(email) != null) {
            errors.put("email", "already taken");
        }
        if (password.length() < MIN_PASSWORD) {
            errors.put("password", "too short");
        }
        if (!errors.isEmpty()) {
            // The submitted fields come back beside the errors.
            throw new ApiError(SIGNUP, "Invalid", Map.of("name", name, "surname", surname, "email", email,
                    "password", password, "errors", errors));
        }
        return openSession(newAccount(email, password, name, surname));
    }

    private Object recoveryRequest(Map<String, String> p) throws ApiError {
        Account user = byIdentity(need(p, "identity"));
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mRecoveryCodes.put(user.email, code);
        out("MAIL " + user.email + " Your password reset code is " + code);
        return null;
    }

    private Object recoveryCheck(Map<String, String> p) throws ApiError {
        checkRecoveryCode(byIdentity(need(p, "identity")), need(p, "code"));
        return null;
    }

    private Object recoveryReset(Map<String, String> p) throws ApiError {
        Account user = byIdentity(need(p, "identity"));
        checkRecoveryCode(user, need(p, "code"));
        String password = value(p, "password");
        if (password.length() < MIN_PASSWORD) {
            throw new ApiError(SIGNUP, "Invalid", Map.of("password", password,
                    "errors", Map.of("password", "too short")));
        }
        user.password = password;
        mRecoveryCodes.remove(user.email);
        return openSession(user);
    }

    private void checkRecoveryCode(Account user, String code) throws ApiError {
        if (!code.equals(mRecoveryCodes.get(user.email))) {
            throw new ApiError(WRONG_CODE, "Wrong code");
        }
    }

    // ---- phone verification

    private Object phoneSendCode(Map<String, String> p) throws ApiError {
        String phone = need(p, "phone");
        String code = phoneCode();
        mPhoneCodes.put(phone, code);
        out("SMS " + phone + " Your verification code is " + code);
        return null;
    }

    private Object phoneCheckCode(Map<String, String> p) throws ApiError {
        checkPhoneCode(need(p, "phone"), need(p, "code"));
        return null;
    }

    /** The call stand-in places the call at once; the token then finds its code. */
    private Object phoneRequestCallPrompt(Map<String, String> p) throws ApiError {
        String phone = need(p, "phone");
        String code = mPhoneCodes.computeIfAbsent(phone, k -> phoneCode());
        String token = UUID.randomUUID().toString().replace("-", "");
        mPrompts.put(token, phone);
        out("CALL " + phone + " answered, verification code " + code);
        return Map.of("token", token);
    }

    private Object phoneCheckPromptCallback(Map<String, String> p) throws ApiError {
        String phone = mPrompts.get(need(p, "token"));
        if (phone == null || !phone.equals(p.get("phone")) || mPhoneCodes.get(phone) == null) {
            throw new ApiError(UNKNOWN_PROMPT, "Unknown call prompt");
        }
        return Map.of("code", mPhoneCodes.get(phone));
    }

    private Object phoneSetPhone(Map<String, String> p) throws ApiError {
        Account me = me(p);
        String phone = need(p, "phone");
        checkPhoneCode(phone, need(p, "code"));
        me.phone = phone;
        mPhoneCodes.remove(phone);
        return null;
    }

    private String phoneCode() {
        return String.format("%04d", mRandom.nextInt(10000));
    }

    private void checkPhoneCode(String phone, String code) throws ApiError {
        if (!code.equals(mPhoneCodes.get(phone))) {
            throw new ApiError(WRONG_CODE, "Wrong verification code");
        }
    }

    // ---- account

    /** Only the fields sent change; a taken username changes nothing and leaves data out. */
    private Object accountUpdate(Map<String, String> p) throws ApiError {
        Account me = me(p);
        Map<String, Boolean> changed = new LinkedHashMap<>();
        String username = p.get("username");
        if (username != null) {
            Account owner = byUsername(username);
            if (owner != null && owner != me) {
                return null;
            }
            me.username = username;
            changed.put("username", true);
        }
        if (p.get("name") != null) {
            me.name = p.get("name");
            changed.put("name", true);
        }
        if (p.get("surname") != null) {
            me.surname = p.get("surname");
            changed.put("surname", true);
        }
        return changed;
    }

    private Object accountUpdateAvatar(Map<String, String> p, Map<String, byte[]> uploads)
            throws ApiError, IOException {
        Account me = me(p);
        me.avatarUrl = store("avatars/" + me.id + "-" + mNextFile++ + ".jpg", uploads.get("image"));
        return Map.of("url", me.avatarUrl);
    }

    // ---- friends and users

    /** The users the caller follows, by display name; an empty page leaves data out. */
    private Object friendsList(Map<String, String> p) throws ApiError {
        Account me = me(p);
        List<Account> friends = new ArrayList<>();
        for (int id : me.follows) {
            friends.add(mUsers.get(id));
        }
        friends.sort(Comparator.comparing(a -> a.displayName().toLowerCase()));
        int offset = number(p, "offset", 0);
        int limit = number(p, "limit", DEFAULT_LIMIT);
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < friends.size() && page.size() < limit; i++) {
            page.add(userJson(me, friends.get(i)));
        }
        return page.isEmpty() ? null : page;
    }

    private Object follow(Map<String, String> p, boolean follow) throws ApiError {
        Account me = me(p);
        Account other = user(number(p, "id", 0));
        if (follow) {
            me.follows.add(other.id);
        } else {
            me.follows.remove(other.id);
        }
        return Map.of("friendStatus", friendStatus(me, other));
    }

    /** Matches username, display name or email; no match leaves data out. */
    private Object usersSearch(Map<String, String> p) throws ApiError {
        Account me = me(p);
        String s = value(p, "s").toLowerCase();
        int limit = number(p, "limit", 50);
        List<Object> found = new ArrayList<>();
        for (Account a : mUsers.values()) {
            if (a != me && found.size() < limit && !s.isEmpty()
                    && (contains(a.username, s) || contains(a.displayName(), s) || contains(a.email, s))) {
                found.add(userJson(me, a));
            }
        }
        return found.isEmpty() ? null : found;
    }

    /** Stores the caller's place; answers the other placed users nearest first, as {user, dist in metres}. */
    private Object usersClosest(Map<String, String> p) throws ApiError {
        Account me = me(p);
        me.lat = Double.parseDouble(need(p, "lat"));
        me.lon = Double.parseDouble(need(p, "lon"));
        List<Account> placed = new ArrayList<>();
        for (Account a : mUsers.values()) {
            if (a != me && a.lat != null) {
                placed.add(a);
            }
        }
        placed.sort(Comparator.comparingDouble(a -> distance(me, a)));
        int limit = number(p, "limit", 50);
        List<Object> closest = new ArrayList<>();
        for (int i = 0; i < placed.size() && i < limit; i++) {
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("user", userJson(me, placed.get(i)));
            location.put("dist", Math.round(distance(me, placed.get(i))));
            closest.add(location);
        }
        return closest;
    }

    // ---- chats

    /** The caller's chats, last updated first; `last` (seconds) keeps those updated before it. */
    private Object chatsIndex(Map<String, String> p) throws ApiError {
        Account me = me(p);
        long last = number(p, "last", 0);
        List<Room> rooms = new ArrayList<>();
        for (Room room : mRooms.values()) {
            if (room.members.contains(me.id) && (last <= 0 || room.updated / 1000 < last)) {
                rooms.add(room);
            }
        }
        rooms.sort(Comparator.comparingLong((Room r) -> r.updated).reversed());
        int limit = number(p, "limit", DEFAULT_LIMIT);
        List<Object> chats = new ArrayList<>();
        for (int i = 0; i < rooms.size() && i < limit; i++) {
            chats.add(chatJson(me, rooms.get(i)));
        }
        return chats;
    }

    private Object chatsCreate(Map<String, String> p) throws ApiError {
        Account me = me(p);
        List<Integer> ids = userIds(p, "users");
        Room room = newRoom(me, false);
        room.title = p.get("title");
        for (int id : ids) {
            if (!room.members.contains(id)) {
                room.members.add(id);
            }
        }
        return chatJson(me, room);
    }

    /** By chat_id, or the private chat with user_id, made when missing. */
    private Object chatsGetChat(Map<String, String> p) throws ApiError {
        Account me = me(p);
        if (p.get("chat_id") != null) {
            return chatJson(me, room(me, p.get("chat_id")));
        }
        Account other = user(number(p, "user_id", 0));
        for (Room room : mRooms.values()) {
            if (room.isPrivate && room.members.contains(me.id) && room.members.contains(other.id)) {
                return chatJson(me, room);
            }
        }
        Room room = newRoom(me, true);
        room.members.add(other.id);
        return chatJson(me, room);
    }

    /** Newest first, those before `last`; the caller has then read the chat. */
    private Object chatsMessages(Map<String, String> p) throws ApiError {
        Account me = me(p);
        Room room = room(me, need(p, "chat_id"));
        long last = p.get("last") == null ? Long.MAX_VALUE : Long.parseLong(p.get("last"));
        int limit = number(p, "limit", DEFAULT_LIMIT);
        List<Object> messages = new ArrayList<>();
        for (int i = room.posts.size() - 1; i >= 0 && messages.size() < limit; i--) {
            if (room.posts.get(i).id < last) {
                messages.add(postJson(room.posts.get(i)));
            }
        }
        markRead(me, room);
        return messages;
    }

    /** Oldest first, those after `last`; the caller has then read the chat. */
    private Object chatsRefresh(Map<String, String> p) throws ApiError {
        Account me = me(p);
        Room room = room(me, need(p, "chat_id"));
        long last = p.get("last") == null ? 0 : Long.parseLong(p.get("last"));
        List<Object> messages = new ArrayList<>();
        for (Post post : room.posts) {
            if (post.id > last) {
                messages.add(postJson(post));
            }
        }
        markRead(me, room);
        return messages;
    }

    private Object chatsSend(Map<String, String> p) throws ApiError {
        Account me = me(p);
        Room room = room(me, need(p, "chat_id"));
        Post post = newPost(room, me.id, value(p, "type").isEmpty() ? "text" : p.get("type"));
        post.text = p.get("message");
        pushMessage(room, post);
        return Map.of("id", String.valueOf(post.id));
    }

    private Object chatsTitle(Map<String, String> p) throws ApiError {
        Account me = me(p);
        Room room = room(me, need(p, "chat_id"));
        room.title = need(p, "title");
        status(room, me.id, "title");
        return null;
    }

    private Object chatsAddUsers(Map<String, String> p) throws ApiError {
        Account me = me(p);
        Room room = room(me, need(p, "chat_id"));
        for (int id : userIds(p, "ids")) {
            if (!room.members.contains(id)) {
                room.members.add(id);
                status(room, id, "join");
            }
        }
        return null;
    }

    private Object chatsLeave(Map<String, String> p) throws ApiError {
        Account me = me(p);
        Room room = room(me, need(p, "chat_id"));
        status(room, me.id, "leave");
        room.members.remove(Integer.valueOf(me.id));
        room.readUpTo.remove(me.id);
        return null;
    }

    /** Gives the video message a sharing URL that serves its video. */
    private Object chatsShareVideo(Map<String, String> p) throws ApiError {
        Post post = videoPost(me(p), need(p, "id"));
        if (post.sharingUrl == null) {
            String path = "shared/" + UUID.randomUUID().toString().replace("-", "") + ".mp4";
            mFiles.put(path, mFiles.get(post.video.path));
            post.sharingUrl = mFilesUrl + path;
        }
        return Map.of("url", post.sharingUrl);
    }

    /** The video message with that id in one of the caller's chats. */
    private Post videoPost(Account me, String id) throws ApiError {
        for (Room room : mRooms.values()) {
            for (Post post : room.posts) {
                if (post.video != null && String.valueOf(post.id).equals(id) && room.members.contains(me.id)) {
                    return post;
                }
            }
        }
        throw new ApiError(NOT_FOUND, "Unknown video message");
    }

    /**
     * Multipart video, time (the recording's own time, seconds), chat_id, sid. Makes the video message
     * (once per recording), tells the uploader by push, and the other members by a message push.
     */
    private Object chatsSendVideo(Map<String, String> p, Map<String, byte[]> uploads) throws ApiError, IOException {
        Account me = me(p);
        Room room = room(me, need(p, "chat_id"));
        byte[] upload = uploads.get("video");
        int time = Integer.parseInt(need(p, "time"));
        Post post = null;
        for (Post existing : room.posts) {
            if (existing.video != null && existing.sender == me.id && existing.video.timestamp == time) {
                post = existing;
            }
        }
        if (post == null) {
            Clip clip = new Clip();
            clip.id = mNextClip++;
            clip.timestamp = time;
            clip.length = mp4Seconds(upload);
            clip.path = "videos/" + clip.id + ".mp4";
            clip.file = store(clip.path, upload);
            post = newPost(room, me.id, "video");
            post.video = clip;
            pushMessage(room, post);
        }
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("type", "chat.video.uploaded");
        extras.put("chatId", room.id);
        extras.put("messageId", String.valueOf(post.id));
        extras.put("videoId", String.valueOf(post.video.id));
        extras.put("videoFile", post.video.file);
        extras.put("time", String.valueOf(time));
        push(me.id, extras);
        return Map.of("id", String.valueOf(post.id));
    }

    private Object pushSubscribe(Map<String, String> p) throws ApiError {
        out("SUBSCRIBE " + me(p).id + " " + need(p, "token"));
        return null;
    }

    // ---- helpers

    private static String need(Map<String, String> p, String key) throws ApiError {
        String value = p.get(key);
        if (value == null) {
            throw new ApiError(BAD_REQUEST, "Missing " + key);
        }
        return value;
    }

    private static String value(Map<String, String> p, String key) {
        return p.get(key) == null ? "" : p.get(key).trim();
    }

    private static int number(Map<String, String> p, String key, int fallback) {
        return p.get(key) == null || p.get(key).isEmpty() ? fallback : Integer.parseInt(p.get(key));
    }

    /** The comma-separated user ids under key; each must name a user. */
    private List<Integer> userIds(Map<String, String> p, String key) throws ApiError {
        List<Integer> ids = new ArrayList<>();
        for (String id : need(p, key).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(user(Integer.parseInt(id.trim())).id);
            }
        }
        return ids;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase().contains(part);
    }

    private static String date(long millis) {
        return new SimpleDateFormat(DATE_PATTERN).format(new Date(millis));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void push(int userId, Map<String, String> extras) {
        try {
            out("PUSH " + userId + " " + mMapper.writeValueAsString(extras));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new message push to every other member. */
    private void pushMessage(Room room, Post post) {
        Account sender = mUsers.get(post.sender);
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("type", "chat.message");
        extras.put("chatId", room.id);
        extras.put("userId", String.valueOf(sender.id));
        extras.put("displayName", sender.displayName());
        if (sender.avatarUrl != null) {
            extras.put("userAvatar", sender.avatarUrl);
        }
        extras.put("messageType", post.type);
        if (post.text != null) {
            extras.put("messageText", post.text);
        }
        for (int member : room.members) {
            if (member != post.sender) {
                push(member, extras);
            }
        }
    }

    private String store(String path, byte[] content) throws IOException {
        Path file = mFilesDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        mFiles.put(path, file);
        return mFilesUrl + path;
    }

    private Account newAccount(String email, String password, String name, String surname) {
        Account user = new Account();
        user.id = mNextUser++;
        user.email = email;
        user.password = password;
        user.name = name;
        user.surname = surname;
        String base = (email != null ? email.substring(0, email.indexOf('@')) : name + surname)
                .toLowerCase().replaceAll("[^a-z0-9._]", "");
        base = base.isEmpty() ? "user" : base;
        user.username = base;
        for (int n = 2; byUsername(user.username) != null; n++) {
            user.username = base + n;
        }
        mUsers.put(user.id, user);
        return user;
    }

    private Map<String, Object> openSession(Account user) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        long expires = System.currentTimeMillis() + SESSION_LIFETIME;
        mSessions.put(sid, new Session(user.id, expires));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sid", sid);
        data.put("expirationDate", date(expires));
        data.put("user", userJson(user, user));
        return data;
    }

    private Account me(Map<String, String> p) throws ApiError {
        Session session = p.get("sid") == null ? null : mSessions.get(p.get("sid"));
        if (session == null || session.expires < System.currentTimeMillis()) {
            throw new ApiError(INVALID_SESSION, "Unknown session");
        }
        return mUsers.get(session.userId);
    }

    private Account user(int id) throws ApiError {
        Account user = mUsers.get(id);
        if (user == null) {
            throw new ApiError(NOT_FOUND, "Unknown user " + id);
        }
        return user;
    }

    private Account byEmail(String email) {
        for (Account a : mUsers.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private Account byUsername(String username) {
        for (Account a : mUsers.values()) {
            if (username.equalsIgnoreCase(a.username)) {
                return a;
            }
        }
        return null;
    }

    private Account byIdentity(String identity) throws ApiError {
        Account user = byEmail(identity);
        if (user == null) {
            throw new ApiError(NOT_FOUND, "No account for " + identity);
        }
        return user;
    }

    private int friendStatus(Account viewer, Account user) {
        if (viewer == user) {
            return CURRENT_USER;
        }
        if (!viewer.follows.contains(user.id)) {
            return 0;
        }
        return user.follows.contains(viewer.id) ? FRIEND : PENDING_FRIEND;
    }

    /** A User as the app's model/vo/User reads it; friendStatus as the viewer sees the user. */
    private Map<String, Object> userJson(Account viewer, Account user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("phone", user.phone);
        json.put("username", user.username);
        json.put("displayName", user.displayName());
        json.put("name", user.name);
        json.put("surname", user.surname);
        json.put("avatarUrl", user.avatarUrl);
        json.put("friendStatus", friendStatus(viewer, user));
        return json;
    }

    private static double distance(Account a, Account b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.lat))
                * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    private Room newRoom(Account owner, boolean isPrivate) {
        Room room = new Room();
        room.id = String.valueOf(mNextRoom++);
        room.isPrivate = isPrivate;
        room.updated = System.currentTimeMillis();
        room.members.add(owner.id);
        mRooms.put(room.id, room);
        return room;
    }

    /** The chat, if the caller is one of its members. */
    private Room room(Account me, String chatId) throws ApiError {
        Room room = mRooms.get(chatId);
        if (room == null || !room.members.contains(me.id)) {
            throw new ApiError(NOT_FOUND, "Unknown chat " + chatId);
        }
        return room;
    }

    private Post newPost(Room room, int sender, String type) {
        Post post = new Post();
        post.id = mNextPost++;
        post.sender = sender;
        post.type = type;
        post.timestamp = now();
        room.posts.add(post);
        room.updated = System.currentTimeMillis();
        room.readUpTo.put(sender, post.id);
        return post;
    }

    private void status(Room room, int actor, String action) {
        newPost(room, actor, "status").action = action;
    }

    private void markRead(Account me, Room room) {
        if (!room.posts.isEmpty()) {
            room.readUpTo.put(me.id, room.posts.get(room.posts.size() - 1).id);
        }
    }

    /** A Chat as model/vo/Chat reads it; messagesNew counts what the viewer has not read. */
    private Map<String, Object> chatJson(Account viewer, Room room) {
        long read = room.readUpTo.getOrDefault(viewer.id, 0L);
        int unread = 0;
        for (Post post : room.posts) {
            if (post.sender != viewer.id && post.id > read) {
                unread++;
            }
        }
        List<Object> users = new ArrayList<>();
        for (int id : room.members) {
            users.add(userJson(viewer, mUsers.get(id)));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", room.id);
        json.put("title", room.title);
        json.put("isPrivate", room.isPrivate);
        json.put("messagesNew", unread);
        json.put("updated", date(room.updated));
        json.put("users", users);
        json.put("lastMessage", room.posts.isEmpty() ? null : postJson(room.posts.get(room.posts.size() - 1)));
        return json;
    }

    /** A Message as model/vo/Message reads it (video as model/vo/Video). */
    private Map<String, Object> postJson(Post post) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", String.valueOf(post.id));
        json.put("sender", post.sender);
        json.put("type", post.type);
        json.put("displayName", mUsers.get(post.sender).displayName());
        json.put("sharingUrl", post.sharingUrl);
        json.put("timestamp", post.timestamp);
        json.put("text", post.text);
        json.put("length", post.video == null ? 0 : post.video.length);
        Map<String, Object> video = null;
        if (post.video != null) {
            video = new LinkedHashMap<>();
            video.put("id", post.video.id);
            video.put("length", post.video.length);
            video.put("timestamp", post.video.timestamp);
            video.put("file", post.video.file);
        }
        json.put("video", video);
        json.put("action", post.action);
        return json;
    }

    /** The length in seconds of an MP4 file, from its movie header. */
    private static int mp4Seconds(byte[] data) throws IOException {
        try (IsoFile mp4 = new IsoFile(Channels.newChannel(new ByteArrayInputStream(data)))) {
            MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
            return (int) Math.round((double) header.getDuration() / header.getTimescale());
        }
    }
}
