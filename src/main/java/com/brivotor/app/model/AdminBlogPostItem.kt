/*
 * Carries one blog post's fields as an immutable value, with defaults for all but two of them.
 */
package com.brivotor.app.model

/**
 * Only id and title are required: a post built from them alone is published, unfeatured, in
 * category changelog with standard card style, and has null raw and URL forms for both images.
 */
data class AdminBlogPostItem(
    val id: Int,
    val title: String,
    val slug: String = "",
    val summary: String = "",
    val content: String = "",
    val category: String = "changelog",
    val categoryLabel: String = "Güncelleme",
    val cardStyle: String = "standard",
    val coverImageRaw: String? = null,
    val coverImageUrl: String? = null,
    val mascotImageRaw: String? = null,
    val mascotImageUrl: String? = null,
    val authorName: String = "Yayın Kurulu",
    val authorAvatarUrl: String = "https://blog.example/1.png",
    val isFeatured: Boolean = false,
    val isPublished: Boolean = true,
    val createdAt: String = ""
)
