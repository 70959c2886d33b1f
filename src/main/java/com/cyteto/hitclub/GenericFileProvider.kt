/*
 * Inherits all behaviour from FileProvider unchanged and adds no members.
 */
package com.cyteto.hitclub

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
