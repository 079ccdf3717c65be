package com.zendanix.network;

/** Permisos de sesión: un invitado solo puede enviar ciertos tipos de mensaje. */
public enum SessionAccess { GUEST; public boolean allows(int messageType){return messageType==Protocol.INPUT||messageType==Protocol.CHAT_SEND;} }
