/*
 * Holds the single lock credential: an authentication type, a password, a pattern and a relock
 * type, all mutable through setters and saved or loaded by CredentialRepository.
 */
package com.md.block.app.model;

public class CredentialItem
{
    private int typeAuthentication; // see Consts.AUTH_*
    private String password;
    /**
     * For pattern locks this is compared as a whole string against what MyWindowPattern builds,
     * the two-digit cell ids joined in drawing order, e.g. "111222" for cells 1-1, 1-2, 2-2.
     */
    private String pattern;
    private int typeRelock;


    public CredentialItem(int typeAuthentication, String password, String pattern, int typeRelock)
    {
        this.typeAuthentication = typeAuthentication;
        this.password = password;
        this.pattern = pattern;
        this.typeRelock = typeRelock;
    }


    public int getTypeAuthentication()
    {
        return typeAuthentication;
    }

    public void setTypeAuthentication(int typeAuthentication)
    {
        this.typeAuthentication = typeAuthentication;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public int getTypeRelock()
    {
        return typeRelock;
    }

    public void setTypeRelock(int typeRelock)
    {
        this.typeRelock = typeRelock;
    }
}
