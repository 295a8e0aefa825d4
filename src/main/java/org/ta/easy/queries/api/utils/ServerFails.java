package org.ta.easy.queries.api.utils;

/**
 * Причины неудачного запроса к API
 */
public enum ServerFails {
    /**
     * Сервер ответил, но ответ не удалось разобрать
     */
    SERVER_ERROR,
    /**
     * Ответ не пришел (или пришел после ошибки)
     */
    HTTP_TIMEOUT,
    /**
     * Ошибка HTTP или нет соединения
     */
    HTTP_OTHER
}
