// Stands in for QuickBlox's QBUser: a QuickBlox user's id, login and password.
package com.quickblox.users.model;

/**
 * Unlike QuickBlox's QBUser, this stub keeps no email or full name.
 */
public class QBUser {

    private Integer id;
    private String login;
    private String password;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", login=" + login + "}";
    }
}
