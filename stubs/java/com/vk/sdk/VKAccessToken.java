// Stand-in for the VK SDK (a sign-in and share service, not rebuilt): the token of a session.
package com.vk.sdk;

public class VKAccessToken {
}
