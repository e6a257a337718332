package pl.zalnemex.client

/**
 * Grupa chatu.
 * [admins] – administratorzy grupy; grupa BEZ admina
 * ([admins] puste) ma admina niejawnie: wszyscy.
 */
class Group(val groupId: String, val name: String, val members: List<String>, val rev: Int, val admins: List<String> = emptyList()) {
    /** Czy [phone] jest adminem? Grupa bez listy adminów = wszyscy. */
    fun isAdmin(phone: String): Boolean = admins.isEmpty() || phone in admins
}
