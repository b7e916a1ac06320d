package com.minenor.qb;

/**
 * Host of a conversation fragment (held by BaseConversationFragment).
 */
public interface ConversationFragmentCallbackListener {
}
