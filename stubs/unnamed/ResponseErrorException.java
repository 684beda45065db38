/*
 * Stand-in for the MQTT client library's security exception (Eclipse Paho MqttSecurityException,
 * renamed in this tree): the broker refused the connection (reason codes 4 and 5).
 */
package unnamed;

public class ResponseErrorException extends CommException {

    public ResponseErrorException(int reasonCode) {
        super(reasonCode);
    }

    public ResponseErrorException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }
}
