/*
 * The three outcomes a scan can report: match, mismatch or wrong person.
 */
package pl.zalnemex.protocol

enum class ScanVerdict { MATCH, MISMATCH, WRONG_PERSON }
