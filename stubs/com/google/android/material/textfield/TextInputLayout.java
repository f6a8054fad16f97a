// Stands in for Material Components' TextInputLayout, which the app names only as a field's type.
package com.google.android.material.textfield;

public class TextInputLayout {
}
