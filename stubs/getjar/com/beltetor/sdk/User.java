// Stand-in for the rewards SDK's User (com.beltetor.sdk). The SDK is not served by any package
// registry here; the stand-in user is a local one named after the app token.
package com.beltetor.sdk;

public class User {
    private final String name;

    User(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "User{name=" + name + "}";
    }
}
