/*
 * Enumerates session stages in declaration order, each pairing a code string with a display title;
 * reordering entries changes their ordinals.
 */
package ru.velvavio.polarwave3

enum class Step(val code: String, val title: String) {
    PRE_FORMS("pre_forms", "Анкеты до сессии"),
    REST_PRE("rest_pre", "Покой до сессии"),
    S0("state_S0", "Состояние S0"),
    THERAPY("therapy", "Сессия"),
    REST_POST("rest_post", "Покой после сессии"),
    SF("state_SF", "Состояние SF"),
    POST("post", "После сессии"),
    DONE("done", "Готово")
}
