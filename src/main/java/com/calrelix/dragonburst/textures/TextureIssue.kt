package com.calrelix.dragonburst.textures

/** Issue found for a texture file. */
enum class TextureIssue { OK, BAD_NAME, UNREADABLE, DDS_FORMAT, DUPLICATE }
