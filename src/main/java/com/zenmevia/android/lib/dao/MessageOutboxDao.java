package com.zenmevia.android.lib.dao;

import com.zenmevia.android.lib.domain.MessageOutbox;

import java.util.List;

/**
 * Data access for rows of the message_outbox table. Lookups return null when no row matches, and
 * the boolean methods report whether a row was written or removed.
 */
public interface MessageOutboxDao {

  MessageOutbox get(long id);

  MessageOutbox getOutboxFromMessageSyncId(long messageSyncId);

  @Deprecated
  MessageOutbox getOutboxFromMessageId(long messageId);

  /**
   * @return true if the {@link MessageOutbox} was added; its id is set then
   */
  boolean insert(MessageOutbox messageOutbox);

  boolean update(MessageOutbox messageOutbox);

  boolean delete(long id);
  
  boolean deleteWithMessageSyncId(long messageSyncId);

  @Deprecated
  boolean deleteWithMessageId(long messageId);

  List<MessageOutbox> getPendingMessages();

}
