package lt.fenritro.quick.data.repo

import lt.fenritro.quick.data.entity.LeadEntity

object TemplateRenderer {
    /**
     * Fills the {{company_name}}/{{city}}/{{category}}/{{short_url}}/{{contact_name}}
     * placeholders from LeadEntity fields; an explicit [shortUrl] is preferred over
     * the lead's stored one.
     */
    fun render(template: String, lead: LeadEntity, shortUrl: String? = null): String {
        // Replacements run in sequence on the result so far, so a business name containing
        // "{{city}}" also gets filled. Unset fields become empty text.
        return template
            .replace("{{company_name}}", lead.businessName)
            .replace("{{city}}", lead.city.orEmpty())
            .replace("{{category}}", lead.category.orEmpty())
            .replace("{{short_url}}", shortUrl ?: lead.shortUrl ?: "https://shortlink.example")
            .replace("{{contact_name}}", lead.contactName.orEmpty())
    }
}
