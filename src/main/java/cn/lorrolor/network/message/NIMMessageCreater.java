/*
 * Each instance is tied to one connection's config and session id, which NIMLogicManager creates
 * in initManager, so the handshakes built here carry that session. build is the one place a
 * protobuf NetworkMessage is assembled. messageToProbuf uses the message's own type, while
 * messageToJson takes the type separately and walks the built message's set fields into nested
 * JSON. probufToMessage goes the other way, copying the outer fields and whichever of the document
 * or order payload is present.
 */
package cn.lorrolor.network.message;

import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息转换：NIMMessage 与长连接的 protobuf、短连接的 json（与 protobuf 同样的结构）之间。
 * 握手（0）带上服务器路由所需的 siteid、userid、sessionid、token；文档消息（6）带上目标与内容。
 */
public class NIMMessageCreater {
    private final NIMClientConfig config;
    /**
     * Fixed for the life of this creater; initManager makes a new creater along with each new
     * session id.
     */
    private final String sessionId;

    public NIMMessageCreater(NIMClientConfig config, String sessionId) {
        this.config = config;
        this.sessionId = sessionId;
    }

    public NetWorkMessageProbuf.NetworkMessage messageToProbuf(NIMMessage msg) {
        return build(msg.getType(), msg);
    }

    /** msg may be null for the messages that carry nothing of their own (handshake, keep-alive). */
    public JSONObject messageToJson(int type, NIMMessage msg) {
        try {
            // proto3 leaves fields at their default out, so the type is put in by hand.
            return toJson(build(type, msg)).put("type", type);
        } catch (JSONException e) {
            // On failure an empty object comes back, without even the type.
            return new JSONObject();
        }
    }

    public NIMMessage probufToMessage(NetWorkMessageProbuf.NetworkMessage pb) {
        NIMMessage msg = new NIMMessage();
        msg.setType(pb.getType());
        msg.setMessageid(pb.getMessageid());
        // When neither payload is present, only type and messageid are set and the other fields
        // keep their defaults.
        if (pb.hasDocumentMessage()) {
            NetWorkMessageProbuf.DocumentMessage doc = pb.getDocumentMessage();
            msg.setSubType(doc.getType());
            msg.setTargetid(doc.getTargetid());
            msg.setContentString(doc.getContentString());
            msg.setVersionid(doc.getVersionid());
        } else if (pb.hasOrderMessage()) {
            NetWorkMessageProbuf.OrderMessage order = pb.getOrderMessage();
            msg.setSubType(order.getType());
            msg.setTargetid(order.getTargetid());
            msg.setContent(order.getContent());
            msg.setVersionid(order.getVersionid());
        }
        return msg;
    }

    private NetWorkMessageProbuf.NetworkMessage build(int type, NIMMessage msg) {
        // The type is set first, so every built message carries it even when msg is null.
        NetWorkMessageProbuf.NetworkMessage.Builder builder = NetWorkMessageProbuf.NetworkMessage.newBuilder().setType(type);
        if (msg != null) {
            // Protobuf setters throw on null, which is why every string set here goes through
            // orEmpty.
            builder.setMessageid(orEmpty(msg.getMessageid()));
        }
        // The handshake takes everything from config and the session id and nothing from msg;
        // types other than 0 and 6 carry only type and messageid.
        if (type == 0) {
            builder.setHandshakeMessage(NetWorkMessageProbuf.HandshakeMessage.newBuilder()
                    .setSiteid(orEmpty(config.get_appkey()))
                    .setUserid(orEmpty(config.get_userId()))
                    .setSessionid(orEmpty(sessionId))
                    .setToken(orEmpty(config.get_token())));
        } else if (type == 6 && msg != null) {
            builder.setDocumentMessage(NetWorkMessageProbuf.DocumentMessage.newBuilder()
                    .setType(msg.getSubType())
                    .setTargetid(orEmpty(msg.getTargetid()))
                    .setFromid(orEmpty(config.get_userId()))
                    .setContentString(orEmpty(msg.getContentString())));
        }
        return builder.build();
    }

    private static JSONObject toJson(MessageOrBuilder message) throws JSONException {
        JSONObject json = new JSONObject();
        // getAllFields yields only fields that are set; nested messages become nested objects
        // through recursion, and other values are put in unchanged, so a long versionid stays
        // numeric.
        for (Map.Entry<Descriptors.FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
            Object value = field.getValue();
            json.put(field.getKey().getName(), value instanceof MessageOrBuilder ? toJson((MessageOrBuilder) value) : value);
        }
        return json;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
