/*
 * Declares loading and saving a User, leaving the storage to implementations.
 */
package com.pelrefen.mcba.base;

public interface UserManager {

    User loadUser();
    void saveUser(User user);

}
