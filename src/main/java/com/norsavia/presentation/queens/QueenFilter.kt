/*
 * Lists the five filter choices offered for queens, ALL among them.
 */
package com.norsavia.presentation.queens

enum class QueenFilter {
    ALL, LAYING, VIRGIN, QUEEN_CELL, BANKED
}
