/*
 * Three-way choice between DEFAULT, SERVER and CACHE, carrying no extra data.
 */
package com.milaria.store

enum class Source {
    DEFAULT,
    SERVER,
    CACHE
}
