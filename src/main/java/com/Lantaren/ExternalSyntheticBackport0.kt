/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.Lantaren

class ExternalSyntheticBackport0 {

}
