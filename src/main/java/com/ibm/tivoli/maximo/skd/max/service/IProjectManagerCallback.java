package com.ibm.tivoli.maximo.skd.max.service;

import psdi.security.UserInfo;

/**
 * Gives a schedule being loaded the user it is loaded for.
 */
public interface IProjectManagerCallback {

    UserInfo getUserInfo();

}
