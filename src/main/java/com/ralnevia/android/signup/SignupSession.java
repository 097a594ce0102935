/*
 * Holds the values gathered during signup and login in one process-wide object, so separate
 * screens read and write the same state through plain getters and setters. getInstance creates the
 * object on first use. clear drops it, so the next getInstance starts again with empty fields.
 */
package com.ralnevia.android.signup;

import com.ralnevia.android.nano.RemarkProtos;

public class SignupSession {
    /**
     * Shared instance; it is null until the first getInstance call and again after clear.
     */
    private static SignupSession instance = null;

    private String location;
    private String phoneNumber;
    private String verificationCode;
    private String username;
    private String password;
    private String confirmPassword;
    private String token;
    private RemarkProtos.Person person;
    private long loginTime;
    private String mqttClientId;
    private boolean connectedToMqtt;
    /**
     * Starts false; the other fields start as null, zero or false by Java defaults.
     */
    private boolean firstLanding = false;

    private SignupSession() {
    }

    public static SignupSession getInstance() {
        // Creates the instance on the first call; later calls return the same object until clear
        // runs.
        if (instance == null) {
            instance = new SignupSession();
        }
        return instance;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setConfirmPassword(final String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public RemarkProtos.Person getPerson() {
        return person;
    }

    public void setPerson(RemarkProtos.Person person) {
        this.person = person;
    }

    public boolean isFirstLanding() {
        return firstLanding;
    }

    public void setFirstLanding(boolean firstLanding) {
        this.firstLanding = firstLanding;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(final long loginTime) {
        this.loginTime = loginTime;
    }

    public String getMqttClientId() {
        return mqttClientId;
    }

    public void setMqttClientId(final String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    public boolean isConnectedToMqtt() {
        return connectedToMqtt;
    }

    public void setConnectedToMqtt(boolean connectedToMqtt) {
        this.connectedToMqtt = connectedToMqtt;
    }

    public void clear() {
        // Only discards the shared reference and does not reset the old object's fields. Any
        // caller still holding it keeps seeing the old values, while getInstance afterwards
        // returns a new, empty session.
        instance = null;
    }
}
