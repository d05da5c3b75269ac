/*
 * Callback through which ServiceFinder reports each discovered service's IP and hostname.
 */
package com.jalletia.assistant;

interface ServiceFinderEventNotify {
    void onFindService(String ip, String hostname);
}
