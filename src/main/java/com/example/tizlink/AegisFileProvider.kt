/*
 * Subclasses the AndroidX FileProvider with an empty body, so it inherits all of that class's
 * behavior unchanged.
 */
package com.example.tizlink

import androidx.core.content.FileProvider

class AegisFileProvider : FileProvider()
