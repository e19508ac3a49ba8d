package cn.talnono.domain;

import java.io.Serializable;

public class Vip implements Serializable {
}
