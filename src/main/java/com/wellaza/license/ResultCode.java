package com.wellaza.license;

enum ResultCode
{
    ERR_ACCESS_KEY_INVALID      (-50),              //<! Access key has invalid format, size or content.
    ERR_ACCESS_KEY_INCOMPATIBLE (-52),              //<! Access key was generated for another solution.
    ERR_SOLUTION_NAME_INVALID   (-60),              //<! The solution name is invalid

    ERR_IP_LOCKOUT              (-450),             //<! All allowed IPs address are used up.
    ERR_ENV_PARAMS_CANT_RELEASE (-450);             //<! The machine has only grand parent hardware id.

    /* Converts from integer value to enum instance. */
            static ResultCode fromCode(int value)
            {
                for (ResultCode type: values())
                {
                    if (type.code == value)
                        return type;
                }

                return null;
            }

            private ResultCode(int code) {
                this.code = code;
            }

            private int code;
}
