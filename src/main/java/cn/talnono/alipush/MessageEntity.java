/*
 * Holds one stored push message: the row id, title, content, time text, and a read flag that can
 * change. Only the read flag changes after construction, and MessageDao.update writes it back by
 * id.
 */
package cn.talnono.alipush;

/** 收到的一条推送消息 */
public class MessageEntity {
    /**
     * The table's row id; both update and delete match rows on it.
     */
    private long id;
    private String messageTitle;
    private String messageContent;
    private String createTime;
    private boolean read;

    public MessageEntity(long id, String messageTitle, String messageContent, String createTime, boolean read) {
        this.id = id;
        this.messageTitle = messageTitle;
        this.messageContent = messageContent;
        this.createTime = createTime;
        this.read = read;
    }

    public long getId() {
        return id;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getCreateTime() {
        return createTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
