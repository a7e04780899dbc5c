/*
 * Stand-in for the outside licence SDK's parameter holder (cnc.cad.validsdk). The real SDK asks a
 * licence server; this project cannot reach it. Only the constructor PushManager calls is here.
 */
package cnc.cad.validsdk;

public class ValidParam {
    public final String product;
    public final int type;
    public final String appId;
    public final String authKey;

    public ValidParam(String product, int type, String appId, String authKey) {
        this.product = product;
        this.type = type;
        this.appId = appId;
        this.authKey = authKey;
    }
}
