/*
 * Stand-in for the app's own web API server (not the maker's server): friends and messages. A user follows another
 * (friend/attention/add, by e-mail or phone number); users who follow each other are friends; those who follow a
 * user whom he does not follow back are his friend requests. Lists answer as ResultFriendList ({friends: [User]}),
 * the search as ResultFriendSearch ({userInfo}). Following someone leaves that user a message (message/list,
 * ResultMessageList: {offset, list}, newest first).
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import standin.webapi.WebApiServer.Answer;
import standin.webapi.WebApiServer.Request;

import static standin.webapi.WebApiServer.ERR_NO_ACCOUNT;
import static standin.webapi.WebApiServer.ERR_NOT_FRIEND;
import static standin.webapi.WebApiServer.ERR_PARAM;
import static standin.webapi.WebApiServer.SIGNED_IN;
import static standin.webapi.WebApiServer.WRITES;
import static standin.webapi.WebApiServer.num;
import static standin.webapi.WebApiServer.obj;

final class SocialApi {

    private final WebApiServer server;
    private final Store store;
    private final Content content;

    SocialApi(WebApiServer server, Store store, Content content) {
        this.server = server;
        this.store = store;
        this.content = content;
    }

    void register() {
        server.on("/pro/friend/list", SIGNED_IN, this::friendList);
        server.on("/pro/friend/request/list", SIGNED_IN, this::requests);
        server.on("/pro/friend/search", SIGNED_IN, this::search);
        server.on("/pro/friend/attention/add", SIGNED_IN | WRITES, this::follow);
        server.on("/pro/friend/attention/cancel", SIGNED_IN | WRITES, this::unfollow);
        server.on("/pro/friend/remarkname/edit", SIGNED_IN | WRITES, this::remarkName);
        server.on("/pro/message/list", SIGNED_IN, this::messages);
    }

    static JsonArray usersJson(Request r, Store store, List<Store.Account> users, Store.Account viewer) {
        JsonArray a = new JsonArray();
        for (Store.Account u : users) {
            a.add(AccountApi.userJson(r, u, viewer));
        }
        return a;
    }

    private Answer friendList(Request r) {
        return Answer.ok(obj("friends", usersJson(r, store, store.friendsOf(r.user), r.user)));
    }

    private Answer requests(Request r) {
        return Answer.ok(obj("friends", usersJson(r, store, store.requestsOf(r.user), r.user)));
    }

    private Answer search(Request r) {
        Store.Account a = store.findAccount(r.param("username"));
        JsonObject data = new JsonObject();
        if (a != null) {
            data.add("userInfo", AccountApi.userJson(r, a, r.user));
        }
        return Answer.ok(data);
    }

    /** Follows a user (username); tells him so by a message. Answers the friends. */
    private Answer follow(Request r) {
        Store.Account target = store.findAccount(r.param("username"));
        if (target == null) {
            return Answer.error(ERR_NO_ACCOUNT, "account does not exist");
        }
        if (target == r.user) {
            return Answer.error(ERR_PARAM, "cannot follow yourself");
        }
        if (r.user.follows.add(target.userId)) {
            String name = displayName(r.user);
            boolean accepted = target.follows.contains(r.user.userId);
            message(target.userId, accepted ? "Friend request accepted" : "New friend request",
                    accepted ? name + " accepted your friend request." : name + " wants to be your friend.");
        }
        return friendList(r);
    }

    /** Ends a friendship with friendUserId both ways. Answers the friends. */
    private Answer unfollow(Request r) {
        int id = r.intParam("friendUserId", 0);
        Store.Account other = store.accounts.get(id);
        if (other == null) {
            return Answer.error(ERR_NO_ACCOUNT, "account does not exist");
        }
        r.user.follows.remove(id);
        other.follows.remove(r.user.userId);
        r.user.remarkNames.remove(id);
        return friendList(r);
    }

    private Answer remarkName(Request r) {
        int id = r.intParam("friendUserId", 0);
        if (!store.areFriends(r.user.userId, id)) {
            return Answer.error(ERR_NOT_FRIEND, "not your friend");
        }
        r.user.remarkNames.put(id, r.param("remarkName"));
        return Answer.ok();
    }

    private static String displayName(Store.Account a) {
        if (a.nickname.length() > 0) {
            return a.nickname;
        }
        return a.mobile.length() > 0 ? a.mobile : a.email;
    }

    private void message(int userId, String title, String text) {
        String now = Store.now();
        store.messages.add(obj("id", store.nextMessageId++, "userId", userId, "classification", 1, "type", 1,
                "title", title, "description", text, "content", text, "contentStatus", 0, "crowd", 0, "mechanism", 0,
                "pic", "", "url", "", "status", 0, "createTime", now, "updateTime", now));
    }

    /** The user's messages, newest first: limit items from offset (absent: from the newest); offset answers the next one */
    private Answer messages(Request r) {
        List<JsonObject> mine = new ArrayList<>();
        for (int i = store.messages.size() - 1; i >= 0; i--) {
            JsonObject m = store.messages.get(i);
            if (num(m, "userId") == r.user.userId) {
                mine.add(m);
            }
        }
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = Math.max(1, r.intParam("limit", 20));
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(mine.size(), offset + limit); i++) {
            list.add(mine.get(i).deepCopy());
        }
        return Answer.ok(obj("offset", offset + list.size(), "list", list));
    }
}
