/*
 * Static entry point that hands out one instance of each URL section, created on first request and
 * reused afterwards. Each Section reads resources, the base URI and the record limit in its
 * constructor, so those values stay fixed after first use. The session id is still read on every
 * URL call.
 */
package com.brabeto.vtalkie.net.url;

public class UrlComposer {

    /**
     * Each field stays null until its accessor is first called; the accessors check and assign it
     * without locking.
     */
    private static AccountSection mAccount;
    private static AuthSection mAuth;
    private static ChatsSection mChats;
    private static FriendsSection mFriends;
    private static MessagesSection mMessages;
    private static PhoneSection mPhone;
    private static RecoverySection mRecovery;
    private static SignupSection mSignup;
    private static UsersSection mUsers;

    /**
     * Creates the section on the first call and returns the same instance on every later call; the
     * accessors below follow this pattern.
     */
    public static AccountSection account() {
        if (mAccount == null) {
            mAccount = new AccountSection();
        }
        return mAccount;
    }

    public static AuthSection auth() {
        if (mAuth == null) {
            mAuth = new AuthSection();
        }
        return mAuth;
    }

    public static ChatsSection chats() {
        if (mChats == null) {
            mChats = new ChatsSection();
        }
        return mChats;
    }

    public static FriendsSection friends() {
        if (mFriends == null) {
            mFriends = new FriendsSection();
        }
        return mFriends;
    }

    public static MessagesSection messages() {
        if (mMessages == null) {
            mMessages = new MessagesSection();
        }
        return mMessages;
    }

    public static PhoneSection phone() {
        if (mPhone == null) {
            mPhone = new PhoneSection();
        }
        return mPhone;
    }

    public static RecoverySection recovery() {
        if (mRecovery == null) {
            mRecovery = new RecoverySection();
        }
        return mRecovery;
    }

    public static SignupSection signup() {
        if (mSignup == null) {
            mSignup = new SignupSection();
        }
        return mSignup;
    }

    /**
     * Same lazy creation and reuse for the users section.
     */
    public static UsersSection users() {
        if (mUsers == null) {
            mUsers = new UsersSection();
        }
        return mUsers;
    }

}
