/*
 * A plain holder that NIMMessageCreater fills from the wire formats and turns back into them, and
 * that the chat window reads; it has no logic of its own.
 */
package cn.lorrolor.network.message;

/**
 * IM 消息：type 0 握手，1 心跳，2 断开，5 顺序消息，6 文档消息，8 结果消息
 */
public class NIMMessage {
    private int type;
    /**
     * The inner document or order payload's own type, separate from the outer type.
     */
    private int subType;
    private String messageid;
    private String targetid;
    private String content;
    /**
     * probufToMessage fills contentString from document messages and content from order messages.
     */
    private String contentString;
    /**
     * 0 means the message has no version, and NIMLogicManager.receiveMessage then skips its
     * duplicate check.
     */
    private long versionid;
    private String siteid;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getTargetid() {
        return targetid;
    }

    public void setTargetid(String targetid) {
        this.targetid = targetid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentString() {
        return contentString;
    }

    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

    public long getVersionid() {
        return versionid;
    }

    public void setVersionid(long versionid) {
        this.versionid = versionid;
    }

    public String getSiteid() {
        return siteid;
    }

    public void setSiteid(String siteid) {
        this.siteid = siteid;
    }
}
