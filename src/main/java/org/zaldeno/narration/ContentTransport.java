/*
 * Fetches content paths over the bridge with the community token and 32 MiB.
 */
package org.zaldeno.narration;

class ContentTransport implements CommunityPacks.Transport {
  public CommunityPacks.Reply get(String path) throws Exception {
    return Bridge.communityRequest("GET",path,null,Community.token,CommunityPacks.MAX_REPLY);
  }
}
