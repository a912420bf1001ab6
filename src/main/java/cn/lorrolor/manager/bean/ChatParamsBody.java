package cn.lorrolor.manager.bean;

/**
 * 打开聊天窗口的参数
 */
public class ChatParamsBody {
    /** 接待组（客服模板）id */
    public String templateId;
}
