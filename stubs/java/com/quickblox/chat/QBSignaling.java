// Stands in for QuickBlox's QBSignaling: a channel that carries call signals between users.
package com.quickblox.chat;

public abstract class QBSignaling {
}
