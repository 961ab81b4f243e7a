package com.pelrefen.mcba.base;

/**
 * A user of the app, as loaded and saved by a UserManager.
 */
public class User {
}
