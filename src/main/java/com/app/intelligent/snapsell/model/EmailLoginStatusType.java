/*
 * Maps the numeric status of an email login response to a constant.
 */
package com.app.intelligent.snapsell.model;

public enum EmailLoginStatusType {
    EMAIL_DID_NOT_EXIST(0),
    SUCCESS(1),
    PASSWORD_INCORRECT(2);

    public final int id;

    private EmailLoginStatusType(int id){
        this.id = id;
    }

    /**
     * Any id outside 0 to 2 falls back to PASSWORD_INCORRECT, so an id of 5 is treated as a wrong
     * password.
     */
    public static EmailLoginStatusType newInstance(int id){
        for(int i=0, ei=EmailLoginStatusType.values().length; i < ei; i++){
            EmailLoginStatusType type = EmailLoginStatusType.values()[i];
            if(type.id == id){
                return type;
            }
        }

        return EmailLoginStatusType.PASSWORD_INCORRECT;
    }
}
