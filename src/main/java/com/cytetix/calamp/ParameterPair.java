package com.cytetix.calamp;

/**
 * Pairs a parameter type with a boxed value; callers must check the runtime class of getValue()
 * against the type.
 */
public class ParameterPair {
    // The type of the parameter.
    private CalAMP_Constants.DATA_TYPES type;
    
    /**
     * This is the actual value.
     * It can only be a Boolean, Integer, Long, or String.
     */
    private Object value;
    
    public ParameterPair(CalAMP_Constants.DATA_TYPES parameterType,
            boolean parameterValue) {
        type = parameterType;
        value = new Boolean(parameterValue);
    }
    
    public ParameterPair(CalAMP_Constants.DATA_TYPES parameterType,
            int parameterValue) {
        type = parameterType;
        value = new Integer(parameterValue);
    }
    
    public ParameterPair(CalAMP_Constants.DATA_TYPES parameterType,
            long parameterValue) {
        type = parameterType;
        value = new Long(parameterValue);
    }
    
    public ParameterPair(CalAMP_Constants.DATA_TYPES parameterType,
            String parameterValue) {
        type = parameterType;
        if (parameterValue == null) {
            // A null string is stored as empty so getValue() is never null for a string pair.
            parameterValue = "";
        }
        value = new String(parameterValue);
    }
    
    /**
     * Get the contained type.
     * 
     * @return the type.
     */
    public CalAMP_Constants.DATA_TYPES getType() {
        return (type);
    }
    
    /**
     * This is the actual value.
     * 
     * @return the value in a generic (Object) format.
     */
    public Object getValue() {
        return(value);
    }
}
