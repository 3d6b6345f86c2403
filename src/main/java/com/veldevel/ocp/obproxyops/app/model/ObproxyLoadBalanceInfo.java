package com.veldevel.ocp.obproxyops.app.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;

/**
 * How clients of a load-balance app spread over obproxy servers: groups of server addresses.
 */
@Data
public class ObproxyLoadBalanceInfo {

    private List<ObproxyLoadBalanceAddressGroupInfo> addressGroupList;

    /**
     * A group of obproxy server addresses.
     */
    @Data
    public static class ObproxyLoadBalanceAddressGroupInfo {

        private List<ObproxyLoadBalanceAddressInfo> addressList;

        /**
         * Whether the group holds no address.
         */
        @JsonIgnore
        public boolean isEmpty() {
            // A null list counts as empty too. JsonIgnore stops Jackson from writing this method
            // as an "empty" property of the group.
            return addressList == null || addressList.isEmpty();
        }

        /**
         * An obproxy server's ip and SQL port.
         */
        @Data
        public static class ObproxyLoadBalanceAddressInfo {

            private String host;
            /**
             * Integer, so a port missing from the JSON stays null.
             */
            private Integer port;
        }
    }
}
