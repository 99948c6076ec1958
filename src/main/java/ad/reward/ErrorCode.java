/*
 * Pairs each common ad error with a numeric code from 5001 to 5005 and a Chinese description, both
 * exposed through getters and used by toString.
 */
package ad.reward;

public enum ErrorCode {
    COMMON_INIT_ERROR(5001, "激励广告无视频素材，或视频已过期"),
    COMMON_NO_AD_ERROR(5002, "广告素材不存在"),
    COMMON_NET_ERROR(5003, "网络错误"),
    COMMON_PARAM_INTERERROR(5004, "参数错误或服务内部错误"),
    COMMON_UNKOWN_ERROR(5005, "未知错误");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode(){
        return code;
    }

    public String getDescription(){
        return description;
    }

    @Override
    public String toString() {
        // Gives, for example, ErrorCode:{code='5003', desc='...'}, with the description text
        // inside the quotes.
        return  "ErrorCode:{code='" + code + '\'' +
                ", desc='" + description + '\'' +
                '}';
    }
}
