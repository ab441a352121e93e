// Stand-in for the VK SDK (a sign-in and share service, not rebuilt).
package com.vk.sdk.api;

public class VKError {
}
